/*
 * Offers a command that asks the user for a parent composite and a name, then creates and inserts
 * a new group as one undo step. The menu instance ignores the selection. The context instance
 * tracks the selection and is enabled only when exactly one composite that accepts groups is
 * selected. run gathers candidate parents and a default choice. addNewGroup then shows the dialog
 * under a read lock and does the insertion under a separate write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NewGroupDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

public class NewGroup
extends AMerlinOp
implements IEventObserver
{
    public static final UIHook MENU_HOOK = new UIHook(
        new NewGroup(false), Intl.intl("New Group...,-,Add a new group"));

    public static final UIHook CONTEXT_HOOK = new UIHook(
        new NewGroup(true), Intl.intl("New Group...,-,Add a new group"));

    /**
     * True only for the context-menu instance, which alone observes the selection and uses the
     * selected composite as the default parent.
     */
    private final boolean d_context;

    private static final Predicate<Composite> s_filter = 
        c -> c.canAddGroup();

    public NewGroup(boolean context)
    {
        d_context = context;
        if (d_context)
        {
            SelectionObserver.add(this, Composite.class);
            // Sets the enabled state once before any selection event arrives.
            update(null);
        }
    }

    @Override
    public void update(Events e)
    {
        if (d_context)
        {
            MerlinData md = MerlinApp.getApp().getData();
            // The checks are chained with && so next() is reached only when exactly one item is
            // selected and isExclusive passes.
            setEnabled(
                md.selection.getSelectionCount() == 1 && 
                md.selection.isExclusive(Composite.class) &&
                    s_filter.test(
                        md.selection.getSelected(
                            Composite.class).iterator().next()));
        }
    }

    @Override
    public void run(MerlinApp ma, MerlinData md)
    {
        Composite selComposite = null;
        if (d_context)
        {
            selComposite = md.selection.getSelected(
                Composite.class).iterator().next();
        }

        List<Composite> oldComposites = new ArrayList<>();

        // Candidates are the data's direct children that are composites accepting groups, followed
        // by every floor.
        oldComposites.addAll(theUtil.filter(
            md.getChildren(),Composite.class,s_filter));
        oldComposites.addAll(md.floors.getMembers(Floor.class));
        // In the menu case the first candidate becomes the default; with no candidates at all,
        // next() throws NoSuchElementException.
        if (selComposite == null)
        {
            selComposite = oldComposites.iterator().next();
        }

        addNewGroup(ma,md,oldComposites,selComposite);
    }

    public static void addNewGroup(
        MerlinApp ma, MerlinData md, 
        Collection<? extends Composite> oldComposites,
        Composite selComposite)
    {
        // The read lock covers the whole modal dialog and is released in finally, including on
        // cancel, before the write lock is taken below. Any dialog result other than 1 counts as
        // cancel.
        md.beginRead();
        final NewGroupDlg<Composite> dlg;
        try
        {
            dlg = new NewGroupDlg<Composite>(
                ma.getMainFrame(),
                md,
                oldComposites, 
                selComposite,
                Composite.class, s_filter, Intl.intl("Group"));
            if (dlg.doModal() != 1)
            {
                return;
            }
        }
        finally
        {
            md.endRead();
        }

        md.beginWrite();
        try
        {
            final Composite parent = dlg.getParentGroup();
            final Composite newgrp = parent.newGroup(dlg.getNewGroupName());
            // This returns before Undo.begin, so no undo step is opened when the parent yields no
            // group; finally still releases the write lock.
            if (newgrp == null) return;

            Undo.begin(Intl.intl("New Group"));
            // Recorded before the add, so undoing removes newgrp from parent.
            Undo.insertUndoEntry_delete(md, parent, newgrp);
            parent.add(newgrp);
            // A new group under the active floor becomes that floor's working group; the cast
            // requires newgrp to be a GeomComposite in that case.
            if (md.hierarchy.isDescendent(md.activeFloor(), newgrp))
            {
                SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), (GeomComposite)newgrp);
            }
            md.selection.set(newgrp);
            Undo.end(md);
        }
        finally
        {
            md.endWrite();
        }
    }
}
