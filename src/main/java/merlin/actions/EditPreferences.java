/*
 * Opens the preferences dialog over the main frame. When the user accepts, it commits the values
 * to the application and fires PREFS_CHANGED on the data so that observers can react.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.EditPreferencesDlg;

public class EditPreferences extends AMerlinOp
{
   //--------------
   // STATIC data
   //--------------

   public static final UIHook UI_HOOK = new UIHook(new EditPreferences(), Intl.intl("&Preferences...,-,Edit Preferences"));

   //---------------
   // INSTANCE data
   //---------------

   private EditPreferencesDlg d_dlg;

   //------------------

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      // The dialog is built on the first run only and reused on every later run.
      if (d_dlg == null)
         d_dlg = new EditPreferencesDlg(app.getMainFrame());

      // The dialog is re-initialised from app on every run because the same instance is reused.
      d_dlg.init(app);
      if (d_dlg.doModal() == 1)
      {
         d_dlg.commit(app);
         md.getEvents().changed(md, MerlinData.PREFS_CHANGED);
      }
   }
}
