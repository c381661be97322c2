/*
 * Presents the project data as a Swing tree model with drag-and-drop, rooted at the MerlinData
 * object, where each node's children, parent, leaf state and renaming go through the TVEntryPoint
 * that Util.getEP returns for it. Child lists are built lazily into one SortCache per parent and
 * reused for counts, child lookup and index queries. The update method takes a batch of data
 * events, drops the caches of parents whose children changed, and then tells listeners about
 * insertions, structure changes and node changes, in that order. Drops and renames run as UIHook
 * operations that hold the data's write lock, and the dragging flag is only set from outside.
 */
package merlin.treeview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.ChangeGroupAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.Hierarchy;

import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SortCache;
import thunderheadeng.util.theUtil;

/**
 * Model of the project tree.
 *
 */
public class Model implements IDnDTreeModel
{
    private final MerlinData d_data;
    private final List<TreeModelListener> d_listeners;
    private boolean d_dragging;

    /**
     * A cache of parent objects mapped to their sortedTVchildren (IMerlinObj objects)
     */
    private Map<Object, SortCache> d_ixCacheMap;

    public Model(MerlinData data)
    {
        d_data = data;
        d_listeners = new ArrayList<>();
        d_dragging = false;
        // Identity keys mean a parent is found by reference, so two distinct but equal objects
        // each keep their own child cache.
        d_ixCacheMap = new IdentityHashMap<>();
    }

    @Override
    public void addTreeModelListener(final TreeModelListener l)
    {
        d_listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(final TreeModelListener l)
    {
        d_listeners.remove(l);
    }

    @Override
    public Object getRoot()
    {
        return d_data;
    }

    @Override
    public IDragPacket preparePacket(final List<? extends TreePath> objs)
    {
        return new DragPacket(d_data, objs);
    }

    @Override
    public boolean isLeafDroppable(final Object obj)
    {
        // we currently can only drop on Composites (reordering within composite's children)
        return obj instanceof Composite;
    }

    @Override
    public boolean canDrop(IDragPacket pkt, final Object parent)
    {
        DragPacket pkt2 = (DragPacket)pkt;
        // Valid targets were computed once when the packet was built, so this is a set lookup
        // rather than a new check per hover.
        return pkt2.d_validChangeGroups.contains(parent);
    }

    @Override
    public void drop(IDragPacket packet, final Object target, final int insertPos)
    {
        final DragPacket pkt = (DragPacket)packet;

        // The reorder runs inside a write section, and the finally block releases it even if the
        // move throws; the target is cast to Composite, which isLeafDroppable and canDrop only
        // accept.
        UIHook.run(null, "merlin.treeview.Model.drop", new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                try
                {
                    Undo.begin(Intl.intl("Reorder"));
                    ChangeGroupAction.move(data, pkt.d_objs, (Composite)target, insertPos);
                    Undo.end(data);
                }
                finally
                {
                    data.endWrite();
                }
            }
        }, 0);
    }

    @Override
    public void drop(IDragPacket packet, final Object target)
    {
        // Without an explicit position, dropped elements go to index 0 of the target's children.
        drop(packet, target, 0);
    }

    @Override
    public boolean isDragging()
    {
        return d_dragging;
    }

    public void setDragging(boolean dragging)
    {
        d_dragging = dragging;
    }

    private void invalidateAllChildCaches()
    {
        d_ixCacheMap.clear();
    }

    private void invalidateChildCaches(Object... objs)
    {
        invalidateChildCaches(Arrays.asList(objs));
    }

    private void invalidateChildCaches(Collection<?> objs)
    {
        for (Object o : objs)
        {
            d_ixCacheMap.remove(o);
        }
    }

    /**
     * The first request for a parent builds its list from getChildren, and the list is reused
     * until update removes that parent's entry; the parent must be an IMerlinObj or the cast
     * throws.
     */
    private SortCache getChildCache(Object parent)
    {
        SortCache cache = d_ixCacheMap.get(parent);
        if (cache == null)
        {
            Collection<?> children = getChildren((IMerlinObj)parent);
            cache = new SortCache(children);
            d_ixCacheMap.put(parent, cache);
        }

        return cache;
    }

    @Override
    public boolean isLeaf(Object obj)
    {
        TVEntryPoint ep = Util.getEP(obj);
        // Objects with no entry point are shown as leaves.
        return ep == null || ep.isLeaf(d_data, (IMerlinObj)obj);
    }

    @Override
    public int getChildCount(Object parent)
    {
        SortCache list = getChildCache(parent);
        if (list == null)
        {
            return 0;
        }
        else
        {
            return list.size();
        }
    }

    @Override
    public Object getChild(Object parent, int ix)
    {
        SortCache list = getChildCache(parent);
        assert list != null;
        // The index refers to the cached order, which is the same order that getIndexOfChild uses.
        return list.get(ix);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        SortCache list = getChildCache(parent);
        assert list != null;
        return list.indexOf(child);
    }

    /**
     * Edits a node's name. The new value must be a String, it is trimmed, and blank names or nodes
     * without an entry point are ignored; the early returns still pass through the finally block,
     * so the write lock is released.
     */
    @Override
    public void valueForPathChanged(final TreePath path, final Object newValue)
    {
        UIHook.run(null, "merlin.treeview.Model.valueForPathChanged", new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                data.beginWrite();
                try
                {
                    Object obj = path.getLastPathComponent();

                    TVEntryPoint ep = Util.getEP(obj);
                    if (ep == null)
                    {
                        return;
                    }

                    String newName = ((String)newValue).trim();
                    if (newName.length() == 0)
                    {
                        return;
                    }

                    ep.setName(data, (IMerlinObj)obj, newName);
                }
                finally
                {
                    data.endWrite();
                }
            }
        }, 0);
    }

    protected void fireTreeStructureChanged(TreeModelEvent evt)
    {
        for (TreeModelListener l : d_listeners)
        {
            l.treeStructureChanged(evt);
        }
    }

    protected void fireTreeNodesChanged(TreeModelEvent evt)
    {
        for (TreeModelListener l : d_listeners)
        {
            l.treeNodesChanged(evt);
        }
    }

    protected void fireTreeNodesInserted(TreeModelEvent evt)
    {
        for (TreeModelListener l : d_listeners)
        {
            l.treeNodesInserted(evt);
        }
    }

    protected void fireTreeNodesRemoved(TreeModelEvent evt)
    {
        for (TreeModelListener l : d_listeners)
        {
            l.treeNodesRemoved(evt);
        }
    }

    /**
     * The mapper gives null for any object that has no entry point, which getParentChildMap treats
     * as having no parent.
     */
    private Function<Object, Object> getParentMapper()
    {
        return o ->
        {
            TVEntryPoint ep = Util.getEP(o);
            return ep == null ? null : ep.getParent(d_data, o);
        };
    }

    public TreePath getPath(Object obj)
    {
        Object[] path = Hierarchy.getPath(obj, getParentMapper());
        return new TreePath(path);
    }

    /**
     * Paths come back in the collection's iteration order, one for each object.
     */
    public TreePath[] getPaths(Collection<?> objs)
    {
        TreePath[] paths = new TreePath[objs.size()];

        int i = 0;
        for (Object obj : objs)
        {
            paths[i++] = getPath(obj);
        }

        return paths;
    }

    /**
     * Caches are cleared before any event fires, so listeners that ask for counts or indices see
     * children rebuilt from the current data. Osa gathers parents whose children changed or were
     * removed and gets structure-changed events; Ses gathers added or reparented objects and gets
     * insertion events; Osb gathers every other change except selection and parent changes and
     * gets node-changed events. The linked identity sets drop duplicates by reference and keep
     * first-seen order.
     */
    @SuppressWarnings("unchecked")
    public void update(Events evts)
    {
        // the following changes invalidate the structure of the tree and necessitate
        //  recaching:
        for (EventChannel ec : evts.getAffectedChannels(IMerlinObj.class))
        {
            invalidateChildCaches(ec.getChangedObjs(MerlinData.CHILD_ADDED, MerlinData.CHILD_REMOVED, MerlinData.CHILDREN_CHANGED));
        }

        Set<Object> Osa = new LinkedIdentityHashSet();
        Set<Object> Osb = new LinkedIdentityHashSet();
        Set Ses = new LinkedIdentityHashSet();

        for (EventChannel ec : evts.getAffectedChannels(IMerlinObj.class))
        {
            // detect the following changes and propagate them correctly:
            Osa.addAll(ec.getChangedObjs(MerlinData.CHILDREN_CHANGED, MerlinData.CHILD_REMOVED));
            Ses.addAll(ec.getAddedObjs());
            Ses.addAll(ec.getChangedObjs(MerlinData.PARENT_CHANGED));
            Osb.addAll(ec.getChangedNotOfType(MerlinData.SELECTION_CHANGED, MerlinData.PARENT_CHANGED));
        }

        // Only the highest added objects are reported, so an added subtree produces one insertion
        // under its parent and not one for each descendant.
        List<TreeModelEvent> Tes = toInsertionTreeEvents(pruneToHighestParents(Ses));
        for (TreeModelEvent evt : Tes)
        {
            fireTreeNodesInserted(evt);
        }

        for (Object obj : Osa)
        {
            // Objects that no longer resolve to a path are skipped.
            TreePath path = getPath(obj);
            if (path == null)
            {
                continue;
            }

            fireTreeStructureChanged(new TreeModelEvent(this, path));
        }

        List<TreeModelEvent> Tsb = toGeneralTreeEvents(Osb);
        for (TreeModelEvent evt : Tsb)
        {
            fireTreeNodesChanged(evt);
        }
    }

    /**
     * Only the direct parent is tested. For example, if A, its child B and B's child C are all
     * added, then B and C are dropped and A is kept; if only A and C are added, both are kept.
     */
    private Set<IMerlinObj> pruneToHighestParents(Set<IMerlinObj> objs)
    {
        Set<IMerlinObj> objs2 = new LinkedIdentityHashSet(objs.size());
        for (IMerlinObj obj : objs)
        {
            if (!objs.contains(getParent(obj)))
            {
                objs2.add(obj);
            }
        }

        return objs2;
    }

    private Set<Object> getParents(Collection<?> objs)
    {
        return Hierarchy.getParents(objs, getParentMapper());
    }

    private <E> List<TreeModelEvent> toGeneralTreeEvents(Collection<E> objs)
    {
        Map<Object, Set<E>> pcm = getParentChildMap(objs);
        return toGeneralTreeEvents(pcm);
    }

    /**
     * Builds one event per parent, holding the changed children in set order with their indices
     * taken from the parent's current cache.
     */
    private <E> List<TreeModelEvent> toGeneralTreeEvents(Map<?, Set<E>> pcm)
    {
        List<TreeModelEvent> Ts = new ArrayList<>(pcm.size());
        for (Map.Entry<?, Set<E>> ent : pcm.entrySet())
        {
            Object parent = ent.getKey();
            Set<E> children = ent.getValue();
            Object[] A = children.toArray();

            TreePath path = getPath(parent);
            int[] ixs = new int[A.length];
            for (int i = 0; i < A.length; i++)
            {
                ixs[i] = getIndexOfChild(parent, A[i]);
            }

            Ts.add(new TreeModelEvent(this, path, ixs, A));
        }
        return Ts;
    }

    private <C, E> List<TreeModelEvent> toInsertionTreeEvents(Set<E> objs)
    {
        Map<Object, Set<E>> pcm = getParentChildMap(objs);
        return toAddRemoveTreeEvents(pcm, true);
    }

    private <C, E> List<TreeModelEvent> toRemovalTreeEvents(Set<E> objs)
    {
        Map<Object, Set<E>> pcm = getParentChildMap(objs);
        return toAddRemoveTreeEvents(pcm, false);
    }

    /**
     * A TreeMap keyed by child index sorts each parent's children. For example, children found at
     * indices 5 and 2 give ixs [2, 5] when inserting, and the descending view gives [5, 2] for
     * removals. Keys and values are read from the same map, so each index stays paired with its
     * child.
     */
    private <E> List<TreeModelEvent> toAddRemoveTreeEvents(Map<?, Set<E>> pcm, boolean inserting)
    {
        List<TreeModelEvent> Ts = new ArrayList<>(pcm.size());
        for (Map.Entry<?, Set<E>> ent : pcm.entrySet())
        {
            Object parent = ent.getKey();
            Set<E> children = ent.getValue();

            TreePath path = getPath(parent);

            NavigableMap<Integer, E> cixMap = new TreeMap<>();
            for (Object child : children)
            {
                cixMap.put(getIndexOfChild(parent, child), (E)child);
            }

            // removals are reported from the highest index down
            if (!inserting)
            {
                cixMap = cixMap.descendingMap();
            }

            int[] ixs = theUtil.toIntArray(cixMap.keySet());
            Object[] A = cixMap.values().toArray();

            Ts.add(new TreeModelEvent(this, path, ixs, A));
        }

        return Ts;
    }

    private Object getParent(Object obj)
    {
        return getParentMapper().apply(obj);
    }

    private Collection<?> getChildren(Object obj)
    {
        TVEntryPoint ep = Util.getEP(obj);
        // Objects without an entry point have no children, so their child count is 0.
        return ep == null ? Collections.EMPTY_LIST : ep.getChildren(d_data, obj);
    }

    /**
     * Parents keep the order in which they are first met and are matched by reference. Objects
     * whose parent is null are left out, so they produce no event.
     */
    private <E> Map<Object, Set<E>> getParentChildMap(Collection<E> children)
    {
        Map<Object, Set<E>> pcm = new LinkedIdentityHashMap();

        for (E child : children)
        {
            Object parent = getParent(child);
            if (parent == null)
            {
                // objects without a parent are not grouped
                continue;
            }

            Set<E> children_set = pcm.get(parent);
            if (children_set == null)
            {
                children_set = new LinkedIdentityHashSet();
                pcm.put(parent, children_set);
            }

            children_set.add(child);
        }

        return pcm;
    }

    /**
     * Built at drag start: it records each dragged path's last component as an ICompElement (a
     * cast that throws for other node types) and works out the change groups that canDrop later
     * accepts as targets.
     */
    private static class DragPacket extends DefaultDragPacket
    {
        private Set<ICompElement> d_objs = new LinkedIdentityHashSet();
        private final Set<Composite> d_validChangeGroups;

        public DragPacket(MerlinData data, List<? extends TreePath> objs)
        {
            super((List)objs);

            for (TreePath path : objs)
            {
                d_objs.add((ICompElement)path.getLastPathComponent());
            }

            d_validChangeGroups = ChangeGroupAction.getValidChangeGroups(data, d_objs);
        }
    }
}
