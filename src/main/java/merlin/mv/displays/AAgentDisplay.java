package merlin.mv.displays;

import java.util.Random;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

import merlin.data.egress.agents.OccProfile;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitDouble;

/**
 * Code common to both agents and agent droppers
 * 
 * 
 */
public abstract class AAgentDisplay extends ANativelyMirrored implements IMerlinDisplay, IDisplayable
{
   // Method IDs
   private final static int
         METHOD_SET_VISIBLE = 0;

   private boolean d_visible = true;

   /********************************************/
   /******* State required for displaying ******/
   /******* Do not change during rendering ****/
   /********************************************/
   // Location of agent; must not change during rendering
   protected abstract Point3d getLocation();
   // Whether test agent or real agent
   protected abstract boolean isTestAgent();
   // Agent's front color; do not change during rendering
   protected abstract Point3f getColor();
   // Agent's profile; do not change during rendering
   protected abstract OccProfile getProfile();
   // Agent's profile seed; do not change during rendering
   protected abstract long getProfileSeed();
   /*********************************************/

   private static final Random s_rand = new Random();

   public Class resolveNativeClass()
   {
      return AAgentDisplay.class;
   }

   public IDisplayable[] getDisplayObjs()
   {
      return new IDisplayable[] { this };
   }

   public void writeNativeData(INativeStream out)
   {
      // Visibility
      out.writeBooleans(new boolean[] { d_visible });

      // Profile info
      long seed = getProfileSeed();
      out.writeLong(seed);
      out.writeBoolean(isTestAgent());
      OccProfile prof = getProfile();
      out.writeString(prof != null ? (String) prof.getDistVal(OccProfile.PROP_OCCMODEL,
            s_rand, seed) : "");

      // Location
      Point3d loc = getLocation();
      out.writeFloats(new float[] { (float) loc.x, (float) loc.y,
            (float) loc.z });

      // Radius
      out.writeFloat((float) ((prof != null ?
                                  (UnitDouble) prof.getDistVal(OccProfile.PROP_DIAMETER,
                                        s_rand, seed) :
                                  new UnitDouble(0.0,
                                        SI.METER)).getValue(Geometry.
            LENGTH_UNIT) * 0.5));

      // Height
      out.writeFloat((float) (prof != null ?
                                  ((UnitDouble) prof.getDistVal(OccProfile.PROP_HEIGHT,
                                        s_rand, seed)) :
                                  new UnitDouble(0.0,
                                        SI.METER)).
                     getValue(Geometry.LENGTH_UNIT));

      // Color
      Point3f color = getColor();
      out.writeFloats(new float[] {
            color.x, color.y, color.z
      });
   }

   public void setSelected(boolean isSelected)
   {
      // Selection is handled by the renderer, not per display
      assert false;
   }

   public void setVisible(boolean visible)
   {
      if (d_visible == visible) return;
      d_visible = visible;
      Native.manager.execMethod(AAgentDisplay.class, this,
            METHOD_SET_VISIBLE,
            new Object[] { Boolean.valueOf(visible) });
   }

   /**
    * Mark us as needing to change in native
    * 
    */
   public void update()
   {
      super.markNativeDirty();
   }
}
