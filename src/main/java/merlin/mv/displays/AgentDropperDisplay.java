/*
 * Draws a preview agent for an AgentDropper, taking seed, location, profile and colour from the
 * dropper, with fixed fallbacks while none is set. It registers itself with the AgentRenderer
 * directly through addToScene and removeFromScene. setProps attaches a dropper and refreshes; as
 * an Observer it then reacts to location or profile changes by showing itself only when the
 * dropper can create an agent, refreshing, and repainting the surface.
 */
package merlin.mv.displays;

import java.awt.Component;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.builders.AgentDropper;
import merlin.data.egress.agents.OccProfile;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

/**
 * Display for dropping agent displays
 * 
 * 
 */
public class AgentDropperDisplay
      extends AAgentDisplay
      implements Observer, IPropsDisplay<AgentDropper>
{
   /**
    * Weak reference to the current dropper; the getters check isNull first and fall back to seed
    * 0, the origin, a null profile or black.
    */
   private final MerlinProps.WeakRef<AgentDropper> d_dropper = 
         new MerlinProps.WeakRef(this);
   private final Component d_surface;
   private final AgentRenderer d_renderer;

   public AgentDropperDisplay(Component surface, AgentRenderer renderer)
   {
      d_surface = surface;

      // Starts hidden until a dropper change reports that an agent can be created.
      setVisible(false);

      // Must do after initialization of above
      nativeConstructed(resolveNativeClass());

      d_renderer = renderer;
   }

   public void addToScene()
   {
      d_renderer.addDisplays(Arrays.asList(this));
   }

   public void removeFromScene()
   {
      d_renderer.removeDisplays(Arrays.asList(this));
   }

   /**
    * @return Null... we are a displayer of our own
    */
   public IMerlinDisplay getDisplay()
   {
      return null;
   }

   public void setProps(AgentDropper dropper)
   {
      d_dropper.set(dropper);
      update();
   }

   protected long getProfileSeed()
   {
      return !d_dropper.isNull() ?
             d_dropper.val().getProfileSeed() :
             0;
   }

   protected Point3d getLocation()
   {
      // The dropper's location is converted to a Point3d in the geometry length unit.
      return !d_dropper.isNull() ?
             d_dropper.val().getLocation().getPoint3dValue(Geometry.LENGTH_UNIT) :
             new Point3d();
   }

   protected OccProfile getProfile()
   {
      return !d_dropper.isNull() ?
             d_dropper.val().getProfile() :
             null;
   }

   protected boolean isTestAgent()
   {
      return true;
   }

   public Point3f getColor()
   {
      // Try to match the agents
      return !d_dropper.isNull() ?
             (Point3f) d_dropper.val().getProfile().
             getProperty(OccProfile.PROP_COLOR) :
             new Point3f(0, 0, 0);
   }

   public void update(Observable o, Object arg)
   {
      if (d_dropper.val().aPropChanged(AgentDropper.LOC_CHANGED,
                               AgentDropper.PROFILE_CHANGED))
      {
         // Visibility and refresh run between pauseUpdates and resumeUpdates, and the surface
         // repaints only after updates resume.
         pauseUpdates();
         setVisible(d_dropper.val().canCreate());
         update();
         resumeUpdates();
         d_surface.repaint();
      }
   }
   
   public Object getSelectionObj()
   {
      return null;
   }

   public void update()
   {
      super.update();
      // No manager tracks this display, so notify the renderer directly (1: geometry changed)
      d_renderer.agentsUpdated(Arrays.asList(this), 1);
   }
}
