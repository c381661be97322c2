/*
 * Replaces the selection with the EgressAgents found by flattening the current selection whose
 * profiles have at least one local customization. The same getCustomAgents helper decides both the
 * enabled state and the new selection.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Selects occupants whose profiles have local customizations.
 * 
 * @see EgressAgent#getProfile()
 */
public class SelectCustomOccs extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK =
        new UIHook(new SelectCustomOccs(), Intl.intl("Select Customized Occupants"));

    public SelectCustomOccs()
    {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(final Events events)
    {
        // If anything changed it was probably the selection
        final Collection<? extends IMerlinObj> sel = MerlinApp.getApp().getData().selection.getSelected(IMerlinObj.class);
        // Enabled when flattening the direct selection yields at least one customized agent.
        setEnabled(!getCustomAgents(sel).isEmpty());
    }

    private static Collection<EgressAgent> getCustomAgents(final Collection<? extends IMerlinObj> seli)
    {
        return MerlinUtil.flatten(seli, EgressAgent.class, new Predicate<EgressAgent>() {

            @Override
            public boolean test(EgressAgent agent)
            {
                // Any non-zero count of local settings counts as customized.
                return agent.getProfile().getNumLocal() != 0;
            }
        });
    }

    @Override
    public void run(final MerlinApp app, final MerlinData data)
    {
        data.beginWrite();
        try
        {
            final Collection<? extends IMerlinObj> sel = data.selection.getSelected(IMerlinObj.class);
            // Copied into a new list before set, so the collection handed to set is independent of
            // the selection it replaces.
            final ArrayList<EgressAgent> agents = new ArrayList<EgressAgent>(getCustomAgents(sel));
            data.selection.set(agents);
        }
        finally
        {
            data.endWrite();
        }
    }
}
