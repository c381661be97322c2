/*
 * Opens the editor that matches the current selection. A single selected BGImage gets the
 * background image dialog, a selection of only profiles or profile composites gets the profiles
 * dialog, and a selection of only agent composites that hold at least one agent gets the occupant
 * group dialog. The singleton registers for selection changes when it is built and recomputes its
 * enabled state from the same three tests that run uses to choose the editor. The image and
 * occupant group edits are applied under the data's write lock and recorded as a single undo step.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.CompElementUtil;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.image.BGImage;
import merlin.gui.EditDoorDlg;
import merlin.gui.EditOccGroupDlg;

import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.scene3d.gui.BGImageDlg;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Edit properties of selected object
 */
public class EditProps extends AMerlinOp implements IEventObserver
{
   //--------------
   // STATIC data
   //--------------

   public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("Properties..."));

   private static EditDoorDlg dlgEditDoor = null;

   //------------------

   private EditProps()
   {
      // Observes selections of any type. update(null) computes the first enabled state right away;
      // this is possible because update never reads its argument.
      SelectionObserver.add(this, Object.class);
      update(null);
   }

   @Override
   public void update(Events evts)
   {
      MerlinData        md  = MerlinApp.getApp().getData();
      MerlinSelectionModel sel = md.selection;

      // For example, two selected images leave the action disabled. One image, any mix of only
      // OccProfile and OccProfileComp, or a qualifying agent composite selection enables it.
      setEnabled(
            (sel.isExclusive(BGImage.class) &&
                  sel.getSelectionCount() == 1) ||
                  sel.isExclusive(OccProfile.class, OccProfileComp.class) ||
                  isEnabledOccGroup(md));
   }

   private boolean isEnabledOccGroup(MerlinData md)
   {
      MerlinSelectionModel sel = md.selection;

      // A selection of agent composites is not enough on its own: it must contain at least one
      // agent somewhere beneath it, so an empty group leaves the action disabled.
      return sel.isExclusive(EgressAgentComp.class) &&
            sel.getDeepSelected(EgressAgent.class).size() > 0;
   }

   @Override
   public void run(MerlinApp app, MerlinData md)
   {
      MerlinSelectionModel sel = md.selection;

      // The tests run in the same order as in update, and the first one that holds decides which
      // editor opens.
      if (sel.isExclusive(BGImage.class))
         editBGImage(app, md);

      else if (sel.isExclusive(OccProfile.class, OccProfileComp.class))
         editProfiles(app, md);

      else if (isEnabledOccGroup(md))
         editOccGroup(app, md);
   }

   //------------------------------

   private static void editProfiles(MerlinApp app, MerlinData md)
   {
      Set<OccProfile> selProfs = md.selection.getSelected(OccProfile.class);
      // Only the first profile in the set's iteration order is preselected. When only profile
      // composites are selected the set is empty, and null opens the dialog with nothing
      // preselected.
      OccProfile    init   = selProfs.isEmpty() ? null : selProfs.iterator().next();

      EditProfiles.editProfile(app, md, init);
   }

   private static void editBGImage(MerlinApp app, MerlinData md)
   {
      Set<BGImage> selObjs = md.selection.getSelected(BGImage.class);
      if (selObjs.isEmpty())
         return;

      // Only one image is edited, even if the set holds more.
      BGImage img = selObjs.iterator().next();
      // The transfer object is released in the outer finally, whether the dialog is cancelled,
      // fails or applies changes.
      IntermediateGraphicsXfer xfer = new IntermediateGraphicsXfer();
      try
      {
         // show dialog (on current thread) to get updated image info

         BGImageDlg.ImageInfo info;
         md.beginRead();
         try
         {
            // The dialog runs through md.ui while the read lock is held, and that lock is released
            // before the write lock is taken below, so the two locks are never held together here.
            info = md.ui(() -> AddBGImage.editBGImage(app.getActiveFrame(), img, xfer));
         }
         finally
         {
            md.endRead();
         }

         // A null result leaves the image untouched and records no undo step.
         if (info == null)
            return;

         // apply info to existing image object

         md.beginWrite();
         try
         {
            Undo.begin(Intl.intl("Edit Image"));
            // The restore entry is recorded before applyBGInfo changes the image, so undo can
            // bring back the image's previous state.
            Undo.insertUndoEntry_restore(md, img);
            AddBGImage.applyBGInfo(img, info);
            Undo.end(md);
         }
         finally
         {
            md.endWrite();
         }     
      }
      finally
      {
         xfer.release();
      }
   }

   @SuppressWarnings("unused")
   private static void editDoor(MerlinApp app, MerlinData md)
   {
      MerlinSelectionModel sel = md.selection;
      assert sel.isExclusive(EgressDoor.class);

      Set<ICompElement> objs = sel.getSelected(ICompElement.class);

      if (dlgEditDoor == null ||
            dlgEditDoor.getOwner() != app.getMainFrame())
         dlgEditDoor = new EditDoorDlg(app.getMainFrame());

      dlgEditDoor.load(objs);
      if (dlgEditDoor.doModal() == 1)
      {
         md.beginWrite();
         dlgEditDoor.store(objs);
         md.endWrite();
      }
   }

   private static void editOccGroup(MerlinApp app, MerlinData md)
   {
		Set<EgressAgentComp> objs = md.selection.getSelected(EgressAgentComp.class);

		// Unlike the cached dialogs in the other actions, this dialog is built fresh on every
		// call.
		EditOccGroupDlg dlg = new EditOccGroupDlg(app.getActiveFrame(), MerlinApp.getApp().getData());
		dlg.load(objs);
		// Only a result of 1 saves. save runs inside an undo group and under the write lock, and
		// the finally releases the lock even if save throws.
		if (dlg.doModal() == 1)
		{
			md.beginWrite();
			try
			{
				Undo.begin(Intl.intl("Edit Distribution"));
				dlg.save();
				Undo.end(md);
			}
			finally
			{
				md.endWrite();
			}
      }
   }

   @SuppressWarnings("unused")
   private static void editGeneric(MerlinApp app, MerlinData md)
   {
      Set<ICompElement> objs = md.selection.getSelected(ICompElement.class);

      // build composite so we can figure the editors

      Composite surrogate = new CompositeThatsNotSoHeavyHanded();
      for (ICompElement o : objs)
         surrogate.add(o);

      Map edMap = CompElementUtil.getEditorMap(surrogate);
      CompElementUtil.loadValues(surrogate, edMap);

      // show dialog

      if (CompElementUtil.getEditorDialog(app.getMainFrame(), new ArrayList<>
            (edMap.values())).doModal() == 1)
      {
         md.beginWrite();
         CompElementUtil.saveData(surrogate, edMap);
         md.endWrite();
      }
   }

   private static class CompositeThatsNotSoHeavyHanded extends Composite
   {
      public CompositeThatsNotSoHeavyHanded()
      {
         super(Intl.intl("#selection#"));
      }
      protected <T extends IMerlinObj> void addChildren(T... objs) {}
      protected <T extends IMerlinObj> void addChildren(Collection<T> children) {}
   }
}
