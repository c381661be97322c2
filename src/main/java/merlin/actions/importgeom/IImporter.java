package merlin.actions.importgeom;

import java.io.IOException;

import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;

import thunderheadeng.gui.wizard.AWizardCard;

public interface IImporter<OptT extends ImportOptions>
{
   /** A list of extension and description pairs that
    *  this importer recognizes. */
   public String[] getFileFilters();

   /** Returns a fresh set of import options. */
   public OptT getDefaultOptions(MerlinData data, String extension);

   /** Returns the wizard card to use to configure the import for the given file. */
   public AWizardCard<OptT> getCard(OptT options);

   /** Executes the import. Called while the data's read lock is held. */
   public Result read(MerlinApp app, String filename,
                      OptT options) throws IOException, CancelledException;

   public static class Result
   {
      public final GeomComposite root;

      public Result(GeomComposite root)
      {
         this.root = root;
      }

      public static final Result EMPTY = new Result(new GeomComposite(""));
   }
}
