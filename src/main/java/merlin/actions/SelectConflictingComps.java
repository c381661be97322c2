/*
 * Replaces the selection with the first object of every conflict pair belonging to the
 * deep-selected egress components that have conflicts. Unlike the selection-based commands, it
 * observes all model events. It only re-evaluates its enabled state when called with null or when
 * IEgressComp events report a modification. The same predicate from getFilter drives both the
 * enabled check and run.
 */
package merlin.actions;

import java.util.Collection;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Sets the selection to all components that are at conflict with other
 * components.
 * 
 * @see IEgressComp#getConflicts()
 */
public class SelectConflictingComps extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK =
        new UIHook(new SelectConflictingComps(), Intl.intl("Select Conflicting Components"));

    public SelectConflictingComps()
    {
        // Register that we are interested in data changes.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        update(null);
    }

    /** The criteria by which components are included. */
    public static Predicate<IEgressComp> getFilter()
    {
        // A new predicate on every call; a component passes when its conflict collection is
        // non-empty.
        return new Predicate<IEgressComp>()
        {
            @Override
            public boolean test(final IEgressComp comp)
            {
                return !comp.getConflicts().isEmpty();
            }
        };
    }

    @Override
    public void update(final Events events)
    {
        if (events == null)
        {
            updateEnabled();
        }
        else
        {
            // Events that do not modify IEgressComp objects leave the enabled state as it was.
            if (events.getEvents(IEgressComp.class).isModified())
                updateEnabled();
        }
    }

    protected void updateEnabled()
    {
        // If any of the selected components has conflicts...
        final MerlinData data = MerlinApp.getApp().getData();
        // Enabled when at least one deep-selected component passes getFilter.
        setEnabled(!theUtil
            .filter(
                data.selection.getDeepSelected(IEgressComp.class), getFilter()).isEmpty());
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        data.beginWrite();
        try
        {
            final Collection<IEgressComp> comps =
                theUtil.filter(
                    MerlinApp.getApp().getData().selection.getDeepSelected(IEgressComp.class),
                    getFilter());
            // Note: Avoid concurrent modification.
            data.selection.clear();
            for (final IEgressComp comp : comps)
            {
                for (final Pair<?, ?> conflict : comp.getConflicts())
                {
                    // Only v1 of each pair is selected, so a selected component stays selected
                    // only if it appears as v1 of some conflict.
                    data.selection.select(conflict.v1);
                }
            }
        }
        finally
        {
            data.endWrite();
        }
    }
}
