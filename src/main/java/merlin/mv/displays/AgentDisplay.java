/*
 * Adapts an EgressAgent to the base agent display: seed, location, profile and profile colour are
 * read from the agent on each request, and it reports itself as a real agent rather than a test
 * agent.
 */
package merlin.mv.displays;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;

public class AgentDisplay extends AAgentDisplay
{
   private final EgressAgent d_agent;

   public AgentDisplay(EgressAgent agent)
   {
      d_agent = agent;
      // The agent is stored before native construction, so the getters below have data once it
      // runs.
      nativeConstructed(resolveNativeClass());
   }

   public EgressAgent getAgent()
   {
      return d_agent;
   }

   @Override
   protected long getProfileSeed()
   {
      return d_agent.getProfileSeed();
   }

   @Override
   protected Point3d getLocation()
   {
      return d_agent.getLocation();
   }

   @Override
   protected OccProfile getProfile()
   {
      return d_agent.getProfile();
   }

   @Override
   protected boolean isTestAgent()
   {
      return false;
   }

   @Override
   public Point3f getColor()
   {
      return (Point3f) d_agent.getProfile().getProperty(OccProfile.PROP_COLOR);
   }

   public Object getSelectionObj()
   {
      return d_agent;
   }
}
