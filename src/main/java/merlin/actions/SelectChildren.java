/*
 * Replaces the selection with the deep members of the directly selected composites. The command is
 * enabled while any Composite is deep-selected.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Replaces the selection with the deep members of the selected composites.
 */
public class SelectChildren extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK =
        new UIHook(new SelectChildren(), Intl.intl("Select Children"));

    public SelectChildren()
    {
        // Registers for Composite selection changes; update(Events) just delegates to the private
        // update.
        SelectionObserver.add(this, Composite.class);
        update();
    }

    @Override
    public void update(final Events events)
    {
        update();
    }

    // If anything changed it was probably the selection
    private void update()
    {
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(Composite.class));
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        data.beginWrite();
        try
        {
            // Gathered before clear so the composites are still known after the selection is
            // emptied.
            final Collection<Composite> comps = data.selection.getSelected(Composite.class);
            data.selection.clear();
            // Members of every composite are added in turn, so with several composites the result
            // is their union.
            for (final Composite c : comps)
                data.selection.selectAll(c.getDeepMembers());
        }
        finally
        {
            data.endWrite();
        }
    }
}
