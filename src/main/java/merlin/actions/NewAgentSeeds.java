/*
 * Gives every agent in the deep selection a new random profile seed, as a single undo step. The
 * action is enabled only while the deep selection contains agents. SeedRestorer snapshots each
 * agent's seed in getRestoreObj and writes those seeds back in restoreFrom.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;

public class NewAgentSeeds extends AMerlinOp implements IEventObserver
{
  public static final UIHook UI_HOOK = new UIHook(new NewAgentSeeds(),
      Intl.intl("Randomize,-,Generate new random seeds for occupant profiles"));

  public NewAgentSeeds()
  {
    SelectionObserver.add(this, EgressAgent.class);
    update(null);
  }

  @Override
  public void update(final Events events)
  {
    setEnabled(!MerlinApp.getApp().getData().selection.isDeepEmpty(EgressAgent.class));
  }

  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    data.beginWrite();
    try {
      Undo.begin(Intl.intl("Randomize"));

      // Deep selection also reaches agents nested inside selected containers, not only agents
      // selected directly.
      Set<EgressAgent> agents = data.selection.getDeepSelected(EgressAgent.class);
      if (agents.isEmpty()) {
        return;
      }
      // The restorer is registered before any seed changes; it reads the seeds of the same agent
      // collection.
      Undo.insertUndoEntry_restore(data, new SeedRestorer(agents));
      for (final EgressAgent agent : agents) {
        agent.newProfileSeed();
      }
      Undo.end(data);

    } finally {
      data.endWrite();
    }
  }

  private static class SeedRestorer implements IRestorable
  {
    Collection<EgressAgent> d_selAgents;
    public SeedRestorer(final Collection<EgressAgent> selAgents)
    {
      d_selAgents = selAgents;
    }

    @Override
    public Object getRestoreObj()
    {
      // Records one seed per agent, keyed by the agent object itself.
      final Map<EgressAgent, Long> retval = new LinkedIdentityHashMap<EgressAgent, Long>();
      for (final EgressAgent agent : d_selAgents) {
        retval.put(agent, agent.getProfileSeed());
      }
      return retval;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void restoreFrom(final Object restoreObj)
    {
      assert restoreObj instanceof Map;
      // Puts each agent back to the seed stored for it; agents missing from the map are left
      // unchanged.
      final Map<EgressAgent, Long> stateMap = (Map<EgressAgent, Long>)restoreObj;
      for (final Map.Entry<EgressAgent, Long> entry : stateMap.entrySet()) {
        entry.getKey().setProfileSeed(entry.getValue());
      }
    }
  }
}
