/*
 * Imports a geometry file into the model through a registered importer. run builds the open-file
 * dialog's filters from every importer, picks the first importer whose filter extension matches
 * the chosen file, and reuses cached options for that importer and extension. It then shows a
 * wizard that starts with WhereCard and passes the options to open. open reads the file under the
 * data read lock and prunes the result. Under the write lock, inside one undo step, it optionally
 * clears the model and then adds the used new materials and the geometry.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CancelledException;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class Import extends AMerlinOp
{
   public static final Object MODEL_IMPORTED;

   public static final Icon ICON;
   public static final UIHook UI_HOOK;

   static
   {
      MODEL_IMPORTED = "Import.MODEL_IMPORTED";
      ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Import16.gif");
      UI_HOOK = new UIHook(new Import(),
                           Intl.intl("&Import...,-,Import File,Import File"),
                           ICON);
   }

   //---------- importers ----------

   private static final List<IImporter>                  s_importers;
   /**
    * Keyed by importer and extension, so options chosen in one import are reused the next time the
    * same pair is imported.
    */
   private static final Map<Pair<IImporter, String>,
                            ImportOptions>               s_cachedOptions;

   static
   {
      // Registration order matters: run takes the first importer whose filter matches, so
      // ImportPSM is checked before ImportCAD.
      s_importers = new ArrayList<IImporter>();
      s_cachedOptions = new HashMap<Pair<IImporter, String>, ImportOptions>();

      registerImporter(new ImportPSM());
      registerImporter(new ImportCAD());
   }

   /**
    * Appends without a duplicate check; the list is shared by every later call to run.
    */
   public static void registerImporter(IImporter importer)
   {
      s_importers.add(importer);
   }

   //---------- Import UI ----------

   @Override
   public void run(MerlinApp app, MerlinData data)
   {
      //-- select file

      List<String> filters = new ArrayList<String>();
      // Every importer's filter array is concatenated into one flat array for the file chooser.
      for (IImporter importer : s_importers)
         filters.addAll(Arrays.asList(importer.getFileFilters()));
      File file = guiUtil.getOpenFile(app, data, "LastDir.Open", 
                                      filters.toArray(new String[filters.size()]));
      if (file == null)
         return;

      //-- find importer based on extension

      String ext = FilenameManager.getExtension(file.getAbsolutePath());
      // A file with no extension cannot be matched to an importer, so the user gets a message and
      // nothing is imported.
      if (ext.isEmpty())
      {
         guiDialog.showInvalidEntryMessage(app.getActiveFrame(), 
                                           Intl.intl("Could not determine file type."));
         return;
      }
      IImporter importer = null;
done_importer:
      for (IImporter importer0 : s_importers)
      {
         String[] filters0 = importer0.getFileFilters();
         // Only entries at even positions are compared to the extension, case-insensitively, and
         // the labeled break stops at the first match.
         for (int i = 0; i < filters0.length; i += 2)
            if (ext.equalsIgnoreCase(filters0[i]))
            {
               importer = importer0;
               break done_importer;
            }
      }
      // The assert catches this in development; with assertions off, the plain return ends the
      // import quietly.
      assert importer != null; // since the file filter found this somebody
      if (importer == null)
         return;

      //-- get & cache options

      ImportOptions options = null;
      app.beginWaitCursor();
      try
      {
         // A fresh Pair is used as the lookup key, so cache hits depend on Pair's equals and
         // hashCode.
         options = s_cachedOptions.get(new Pair<IImporter, String>(importer, ext));
         if (options == null)
         {
            options = importer.getDefaultOptions(data, ext);
            s_cachedOptions.put(new Pair<IImporter, String>(importer, ext), options);
         }
         try
         {
            // Binds the cached options to this file; on failure the error is shown, and the
            // finally block still cleans up the options.
            options.reset(file);
         }
         catch (IOException e)
         {
            showError(app, file.getAbsolutePath(),
                      e);
            return;
         }

         //-- launch options dialog

         AWizardCard card = importer.getCard(options);
         AWizardCard<? extends ImportOptions> nextCard = card;

         // where card
         nextCard = new WhereCard(nextCard, file);

         if (nextCard != null)
         {
            WizardDlg dlg = new WizardDlg(app.getActiveFrame(), Intl.intl("Import"),
                                          String.format(Intl.intl("Import %s"), file.getName()),
                                          nextCard);
            dlg.init(options);
            // Any result other than 1 ends the import without reading the file, though cleanup
            // still runs.
            if (dlg.doModal() != 1)
               return;
         }

         //-- import the geometry

         open(app, data,
              file.getPath(), importer, options);
      }
      finally
      {
         // Runs on every exit from the try, including cancel, read errors and after open returns.
         options.cleanup();
         app.endWaitCursor();
      }
   }

   /**
    * Returns false when the user refuses the save prompt or an exception occurs; it returns true
    * after success, cancellation or an empty result.
    */
   public static boolean open(MerlinApp app, MerlinData data, String filename,
                              IImporter importer, ImportOptions options)
   {
      app.beginWaitCursor();
      try
      {
         //-- prompt to clear model if we are doing a new model import

         if (options.getNewModel() && !app.promptSaveIfModified())
            return false;

         //-- read the file

         IImporter.Result result;
         // The file is read under the read lock only; the write lock is taken later, after pruning
         // and material filtering.
         data.beginRead();
         try
         {
            result = importer.read(app, filename, options);
         }
         finally
         {
            data.endRead();
         }

         // Prunes the imported tree first, so a file that yields nothing stops here, after any
         // new-model prompt but before any change to the data.
         result.root.prune();
         if (result.root.isEmpty())
            return true;  // put a message out if no geometry is read?

         //-- see what materials were actually used
         
         IdentityHashSet usedMaterials = new IdentityHashSet();
         ImportUtil.getUsedMaterials(result.root.getMembers(), usedMaterials);

         //-- cleanup unused materials

         Set newMaterials;
         // Keeps only materials the material cache added that the geometry uses, compared by
         // identity; e.g. if A, B and C were added and only A and C are used, B is dropped.
         newMaterials = new LinkedIdentityHashSet(options.getMaterialCache().getAddedMaterials());
         newMaterials.retainAll(usedMaterials);

         //-- add the geometry

         data.beginWrite();
         try
         {
            // The model reset and both additions fall within one undo step ended by Undo.end.
            Undo.begin(Intl.intl("Import"));

            //-- if new model, then erase existing one

            if (options.getNewModel())
               New.newModel(app, data);

            //-- add (pruned) materials
            if (!newMaterials.isEmpty())
            {
               // The undo entry is registered before the materials are added.
               Undo.insertUndoEntry_delete(data, data.materials, newMaterials);
               data.materials.addAll(newMaterials);
            }

            //-- geometry

            if (!result.root.isEmpty())
            {
               // Likewise registered before the pruned root joins the scene geometry.
               Undo.insertUndoEntry_delete(data, data.sceneGeom, result.root);
               data.sceneGeom.add(result.root);
            }

            //-- reset cameras
            data.getEvents().changed(data, ModelView.EVT_RESET_CAMERAS);

            Undo.end(data);
         }
         finally
         {
            data.endWrite();
         }
      }
      catch (CancelledException e)
      {}
      catch (Exception e)
      {
         // Errors are reported here, and false is returned before the gc call below.
         showError(app, filename, e);
         return false;
      }
      finally
      {
         app.endWaitCursor();
      }

      // trigger a little gc after all that
      System.gc();

      return true;
   }

   private static void showError(MerlinApp app, String filename, Exception e)
   {
      // Puts the file name into the localized message, which is shown with the exception.
      String msg = String.format(Intl.intl("Error importing %s."), filename);
      guiUtil.showError(app, Intl.intl("Import Error"), msg, e);
   }

   //---------- WhereCard ----------

   private static class WhereCard extends AWizardCard<ImportOptions>
   {
      /**
       * The importer's card, shown after this one and possibly null.
       */
      private final AWizardCard<? extends ImportOptions> d_nextCard;

      private final guiRadioButton d_newModel;
      private final guiRadioButton d_currModel;

      public WhereCard(AWizardCard<? extends ImportOptions> nextCard, File file)
      {
         super("Import Location");
         d_nextCard = nextCard;

         d_newModel = new guiRadioButton(Intl.intl("Into a new model"));
         d_currModel = new guiRadioButton(Intl.intl("Into the current model"));
         // Grouping makes the two choices mutually exclusive.
         new guiButtonGroup(d_newModel, d_currModel);

         GridBagHelper b = new GridBagHelper(this, true);

         b.addRow(Intl.intl("Where should the data be imported?"));
         b.addIdentRow(d_newModel);
         b.addIdentRow(d_currModel);
         b.finalizeRows();
      }

      @Override
      public Dimension getPreferredSize()
      {
         // Takes the larger of the two sizes so this card is at least as large as the card that
         // follows it.
         if (d_nextCard != null)
            return getMaxDimension(super.getPreferredSize(),
                                   d_nextCard.getPreferredSize());
         else
            return super.getPreferredSize();
      }

      @Override
      public boolean isActionEnabled(ImportOptions options, int action)
      {
         // Action 0 is always enabled and action 1 only when a next card exists; action 4 is
         // enabled only when there is none, and all other actions are disabled.
         switch (action)
         {
         default:                return false;
         case 0:                 return true;
         case 1:                 return d_nextCard != null;
         case 4:                 return d_nextCard == null;
         }
      }

      @Override
      public void initFrom(ImportOptions options)
      {
         // Selects the button matching the options' current newModel flag.
         if (options.getNewModel())
            d_newModel.setSelected(true);
         else
            d_currModel.setSelected(true);
      }

      @Override
      public void saveTo(ImportOptions options)
      {
         // Only the new-model button is read; selecting the other one stores false.
         options.setNewModel(d_newModel.isSelected());
      }

      /**
       * Nothing to undo, since options are written only in saveTo.
       */
      public void cancel()
      {}

      /**
       * Chains the wizard to the importer's card.
       */
      public AWizardCard getNext()
      {
         return d_nextCard;
      }
   }
}
