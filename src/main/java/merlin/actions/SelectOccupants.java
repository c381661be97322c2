/*
 * Replaces the selection with the occupants of the deep-selected occupiable spaces. The command is
 * enabled while any IEgressOccupiable is deep-selected.
 */
package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**Selects the occupants of selected spaces. */
public class SelectOccupants extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK =
        new UIHook(new SelectOccupants(), Intl.intl("Select Occupants"));

    public SelectOccupants()
    {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        // Computed before clear, which would otherwise empty the spaces being read.
        final Set<EgressAgent> occs = getOccupantsInNodes(data, data.selection.getDeepSelected(IEgressOccupiable.class));
        data.selection.clear();
        data.selection.selectAll(occs);
    }

    /**
     * The identity set keeps an agent once even if several spaces return it. It orders agents by
     * space, then by each space's occupant order.
     */
    public static Set<EgressAgent> getOccupantsInNodes(MerlinData data, Set<IEgressOccupiable> spcs)
    {
        Set<EgressAgent> occs = new LinkedIdentityHashSet<EgressAgent>();
        for (final IEgressOccupiable spc : spcs)
            occs.addAll(spc.getOccupants());
        return occs;
    }

    @Override
    public void update(final Events events)
    {
        // If anything changed it was probably the selection
        setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(IEgressOccupiable.class));
    }
}
