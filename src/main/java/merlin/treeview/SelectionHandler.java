/*
 * Keeps a Swing tree's selection and the data's selection in step in both directions. update reads
 * data change events and adds or removes the matching tree paths through the path model.
 * valueChanged turns a tree selection change into an operation that edits the data's selection
 * inside a write block. Both take a single-permit semaphore with tryAcquire and return if it is
 * held, so neither reacts to the change the other is making.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

public class SelectionHandler implements TreeSelectionListener
{
    private final MerlinData d_data;
    private final TreeSelectionModel d_tsm;
    private final Model d_ptm;
    /**
     * Shared guard between update and valueChanged; whoever holds the permit makes the other a
     * no-op.
     */
    private final Semaphore d_sema;

    public SelectionHandler(MerlinData data, TreeSelectionModel tsm, Model ptm)
    {
        d_data = data;
        d_tsm = tsm;
        d_ptm = ptm;
        d_sema = new Semaphore(1);

        // The handler registers itself here, so valueChanged fires from the moment construction
        // ends.
        d_tsm.addTreeSelectionListener(this);
    }

    public boolean lock()
    {
        // Non-blocking: returns false at once if the permit is taken, rather than waiting for it.
        return d_sema.tryAcquire();
    }

    public void unlock()
    {
        d_sema.release();
    }

    private boolean isSelectable(Object obj)
    {
        // Only the topmost selected objects show as selected in the tree; if a parent and its
        // child are both selected in the data, the child returns false.
        return d_data.selection.isSelected(obj) && !Util.objectsParentIsSelected(d_data, obj);
    }

    public void update(Events evts)
    {
        // A call that arrives while valueChanged holds the permit is dropped, not queued.
        if (!lock())
        {
            return;
        }

        List<Object> objsToSelect = new ArrayList();
        List<Object> objsToDeselect = new ArrayList();

        for (EventChannel ec : evts.getAffectedChannels(Object.class))
        {
            for (Object obj : ec.getChangedObjs(MerlinData.SELECTION_CHANGED))
            {
                if (isSelectable(obj))
                {
                    objsToSelect.add(obj);
                }
                else
                {
                    objsToDeselect.add(obj);
                }
            }

            for (Object obj : ec.getRemovedObjs())
            {
                // A removed object is only deselected in the tree when the data no longer has it
                // selected.
                if (!d_data.selection.isSelected(obj))
                {
                    objsToDeselect.add(obj);
                }
            }

            for (Object obj : ec.getAddedObjs())
            {
                if (isSelectable(obj))
                {
                    objsToSelect.add(obj);
                }
            }

            // Parent changes can only add tree selection, never remove it.
            for (Object obj : ec.getChangedObjs(MerlinData.PARENT_CHANGED))
            {
                if (isSelectable(obj))
                {
                    objsToSelect.add(obj);
                }
            }
        }

        // The permit must be released on this early exit as well, or every later call would fail
        // to lock.
        if (objsToSelect.isEmpty() && objsToDeselect.isEmpty())
        {
            unlock();
            return;
        }

        TreePath[] pathsToDeselect = d_ptm.getPaths(objsToDeselect);
        TreePath[] pathsToSelect = d_ptm.getPaths(objsToSelect);

        // Deselecting before selecting means a path found in both lists ends up selected.
        d_tsm.removeSelectionPaths(pathsToDeselect);
        d_tsm.addSelectionPaths(pathsToSelect);

        unlock();
    }

    @Override
    public void valueChanged(final TreeSelectionEvent evt)
    {
        // Selection changes during a drag are ignored before the lock is tried, so the permit
        // stays free.
        if (d_ptm.isDragging())
        {
            return;
        }

        if (!lock())
        {
            return;
        }

        AMerlinOp o = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                TreePath[] paths = evt.getPaths();
                if (paths.length == 0)
                {
                    return;
                }

                d_data.beginWrite();
                try
                {
                    // all deselections are applied before any selection
                    for (int i = 0; i < paths.length; i++)
                    {
                        assert paths[i] != null;
                        Object o = paths[i].getLastPathComponent();
                        // Deselecting a child in the tree does not clear it in the data while its
                        // parent is selected, matching isSelectable hiding such children.
                        if (!evt.isAddedPath(i) && !Util.objectsParentIsSelected(d_data, o))
                        {
                            d_data.selection.deselect(o);
                        }
                    }

                    for (int i = 0; i < paths.length; i++)
                    {
                        assert paths[i] != null;
                        Object o = paths[i].getLastPathComponent();
                        if (evt.isAddedPath(i))
                        {
                            d_data.selection.select(o);
                        }
                    }
                }
                finally
                {
                    d_data.endWrite();
                }
            }
        };

        // The permit stays held across this call, so data events raised by the operation during it
        // are not pushed back into the tree by update.
        UIHook.run(UIHook.getComponent(evt), "merlin.treeview.SelectionHandler.valueChanged", o, UIHook.WAIT_FOR_OP);

        unlock();
    }
}
