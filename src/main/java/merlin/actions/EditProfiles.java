/*
 * Shows the occupant profiles dialog, either from its menu hook with no preselected profile or
 * through the static editProfile helper, which other actions call with one. The helper queues its
 * work on the GUI thread. There it sorts profiles by name, ignoring case, and gives the dialog a
 * CompositeManager that wraps md.profiles. Each query the dialog makes through the manager takes
 * the data's read lock around its access to the composite.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.gui.ManagerDlg;
import merlin.gui.ProfilesDlg;

public class EditProfiles extends AMerlinOp
{
   //--------------
   // STATIC data
   //--------------

   public static final UIHook UI_HOOK = new UIHook(new EditProfiles(), Intl.intl("Edit &Profiles..."));

   //------------

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      // Passing null opens the dialog with no profile preselected.
      editProfile(app, md, null);
   }

   /**
    * Utility method to edit profiles.
    *
    * @param app
    *       application
    * @param md
    *       MerlinData
    * @param init
    *       profile to select in profiles dialog;
    *       <code>null</code> if no particular profile
    *       should be selected
    */
   public static void editProfile(final MerlinApp app, final MerlinData md, final OccProfile init)
   {
      md.uiLater(new Runnable()    // This needs to be done in the GUI thread so that the dialogs are created in the GUI thread
            {
               @Override
               public void run()
               {
                  // Orders profiles by PROP_NAME, ignoring case; for example "alpha" sorts before
                  // "Beta", although a plain comparison would put it after.
                  Comparator<OccProfile> cmp = new Comparator<OccProfile>()
                        {
                           public int compare(OccProfile prof1, OccProfile prof2)
                           {
                              return prof1.getProperty(OccProfile.PROP_NAME).compareToIgnoreCase((String)prof2.getProperty(OccProfile.PROP_NAME));
                           }
                        };

                  // md.profiles is the composite whose members the dialog lists through this
                  // manager.
                  CompositeManager  cmgr = new CompositeManager(md, md.profiles, cmp);
                  ProfilesDlg       dlg  = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
                  dlg.init(md, cmgr, init);
                  // The result of doModal is not used here.
                  dlg.doModal();
               }
            });
   }

   //-------------------------

   public static class CompositeManager implements ManagerDlg.IManager<OccProfile>
   {
      //---------------
      // INSTANCE data
      //---------------

      private final MerlinData d_md;
      private Composite        d_objs;
      /**
       * Held as a raw Comparator; it is the comparator passed to the constructor, and getSorted
       * uses it.
       */
      private Comparator       d_cmp;

      //------------------------

      public CompositeManager(MerlinData md, Composite objs, Comparator<OccProfile> cmp)
      {
         d_md   = md;
         d_objs = objs;
         d_cmp  = cmp;
      }

      public String describe(OccProfile t)
      {
         // The name is read under the data's read lock, and the lock is released before returning.
         d_md.beginRead();
         String name = t.getName();
         d_md.endRead();
         return name;
      }

      public Collection<OccProfile> getSorted()
      {
         d_md.beginRead();
         // Members are copied into a new list before sorting. The caller therefore gets a snapshot
         // it can still use after the lock is released, and the composite's own collection is
         // never reordered.
         ArrayList<OccProfile> sorted = new ArrayList<OccProfile>(d_objs.getMembers());
         Collections.sort(sorted, d_cmp);
         d_md.endRead();
         return sorted;
      }

      public int size()
      {
         d_md.beginRead();
         // The count is taken under the read lock, so it reflects one consistent state of the
         // composite.
         int size = d_objs.getMembers().size();
         d_md.endRead();
         return size;
      }
   }
}
