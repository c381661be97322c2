/*
 * Edits the simulation parameters in a dialog that is built once and then reused. When the user
 * accepts a modified set, it stores the values under the write lock and fires SIM_PARAMS_CHANGED,
 * then fires MESH_CHANGED as well when a meshing setting that matters has changed.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.EditSimParamsDlg;

import thunderheadeng.units.UnitDouble;

public class EditSimParams extends AMerlinOp
{
   //--------------
   // STATIC data
   //--------------

   public static final UIHook UI_HOOK = new UIHook(new EditSimParams(), Intl.intl("Simulation &Parameters...,-,Edit Simulation Parameters"));

   //---------------
   // INSTANCE data
   //---------------

   private EditSimParamsDlg d_dlg = null;

   //------------------

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      if (d_dlg == null)
         d_dlg = new EditSimParamsDlg(app.getMainFrame());

      SimParams sp = md.simParams;
      d_dlg.load(sp);
      if (d_dlg.doModal() == 1 && d_dlg.isModified())
      {
         // These values are captured before store overwrites sp in place; the comparisons below
         // need them.
         boolean     oldMeshFlag = sp.maxEdgeLengthFlag;
         UnitDouble  oldMeshLen  = sp.maxEdgeLength;
         double      oldMinAngle = sp.minAngle;

         md.beginWrite();
         d_dlg.store(sp);
         md.endWrite();
         // Both change events are fired between pauseUpdates and resumeUpdates, which come after
         // the write lock is released.
         md.pauseUpdates();

         md.getEvents().changed(md, MerlinData.SIM_PARAMS_CHANGED);

         boolean flagChanged = (sp.maxEdgeLengthFlag != oldMeshFlag);
         boolean lenChanged  = !(sp.maxEdgeLength.equals(oldMeshLen));
         boolean angleChanged = (sp.minAngle != oldMinAngle);

         // MESH_CHANGED fires if the flag was toggled, or if the flag is on and the edge length or
         // minimum angle changed. Changing only the length while the flag stays off fires nothing
         // extra.
         if (flagChanged || (sp.maxEdgeLengthFlag && (lenChanged || angleChanged)))
            md.getEvents().changed(md, MerlinData.MESH_CHANGED);

         md.resumeUpdates();
      }
   }
}
