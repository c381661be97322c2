package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.Win32;

/**
 * Action that opens a simulation output file of a given model.
 * 
 * 
 * 
 */
public class ShowFile extends AMerlinOp
{
	/**
	 * Constructor.
	 * 
	 */
	public ShowFile(IFilename file)
	{
		this.d_filename = file;
	}
	
	// / Helpers ///////////////////////////////////////////////////////////////////////

	/**
	 * Gets the file to be shown for the model.
	 * 
	 * @param data related to the file.
	 * @return full path of the file, or null if no file is related to 'data'.
	 */
	private File getDefaultFile(MerlinData data)
	{
		if (data.filename != null)
		{
			File fileObj = new File(data.filename);
			String root = InfernoUtil.rootFn(fileObj.getPath());
			File file = this.d_filename.get(fileObj.getParentFile(), root);
			return file;
		}
		return null;
	}

	// / AMerlinOp implementation ///////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		File fn = getDefaultFile(data);
		if (fn == null || !fn.exists())
		{
			String msg = Intl.intl("Unable to locate file. Have you run the simulation?");
			JOptionPane.showMessageDialog(app.getMainFrame(), msg);
		}
		else
		{
			try
			{
				Win32.launchViaExtension(fn);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	// / Data /////////////////////////////////////////////////////////////////////////
	
	private final IFilename d_filename;
	
	public static final UIHook SHOW_SUMMARY_HOOK = new UIHook(new ShowFile(new IFilename()
	{
		@Override public File get(File folder, String basename)
		{
			return InfernoUtil.getSummaryFn(folder, basename);
		}
	}), Intl.intl("Show Summary File"));
	
	public static final UIHook SHOW_PERFORMANCE_HOOK = new UIHook(new ShowFile(new IFilename()
	{
		@Override public File get(File folder, String basename)
		{
			return InfernoUtil.getPerformanceFn(folder, basename);
		}
	}), Intl.intl("Show Performance File"));
	
	/** Used to determine the file to show.
	 */
	private static interface IFilename
	{
		/**
		 * @param parentFolder for the Inferno project.
		 * @param modelName that is the project name (no extension).
		 * 
		 * @return the file associated with {@code parentFolder} and
		 *      {@code modelName}.
		 */
		File get(File parentFolder, String modelName);
	}
}
