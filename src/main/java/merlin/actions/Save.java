package merlin.actions;

import java.io.File;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.RecentFilesEntry;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;

public class Save extends AMerlinOp
{
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Save16.gif");
	public static final UIHook UI_HOOK = new UIHook(
		new Save(),
		Intl.intl("&Save,S,Save model,Save the current model"),
		ICON);
	
	private static boolean s_forceSavePrompt = false;
	
	/**
	 * By default Save action does not prompt for filename if one is
	 * associated.  To force the prompt on the next save call, call this method.
	 * The value passed to this method will be reset to false after the next
	 * successful save.
	 */
	public static void setForceSavePrompt(boolean forceSavePrompt)
	{
		Save.s_forceSavePrompt = forceSavePrompt;
	}
	
	@Override
	public void run(MerlinApp app, MerlinData m)
	{
		saveToFile(app, m, false);
	}

	/**
	 * Display a file dialog box for the user to enter the name of the save
	 * file if necessary.
	 * @param app
	 *      The MerlinApp instance
	 * @param m
	 *      The MerlinData instance
	 * @param defaultFileName 
	 *      A default filename to use.  If the passed defaultFileName is
	 *      <code>null</code> a default filename will be chosen.
	 * @return
	 *      Return the exact path+filename of the requested save file.
	 *      Returns <code>null</code> if the user presses cancel.
	 */
	private static String promptForSaveFile(MerlinApp app, MerlinData m, String defaultFileName)
	{
		if (null == defaultFileName)
		{
			defaultFileName = Intl.intl("untitled.pth");
		}

		File result = merlin.gui.guiUtil.getSaveFile(app, m, "LastDir.Open",
				defaultFileName, "pth", Intl.intl("Pathfinder Model"));
		return (result == null ? null : result.getAbsolutePath());
	}

	/**
	 * Save to file.  A user prompt will be displayed if requested by the
	 * caller or the current setup requires a file argument.
	 * @param requestFileName true to force user to specify file name
	 * @return false if save did not occur, true if save succeeded
	 */
	public static boolean saveToFile(MerlinApp app, MerlinData m, boolean requestFileName)
	{
		boolean promptForFile = requestFileName | s_forceSavePrompt;
		m.beginRead();
		String assignedFileName = m.filename;
		m.endRead();

		if (promptForFile || null == assignedFileName)
		{
			String newFn = promptForSaveFile(app, m, assignedFileName);
			if (newFn == null)
			{
				return false;
			}
			assignedFileName = newFn;
			app.setWorkingDir(assignedFileName);
		}
		
		// ok try to save.
		
		app.beginWaitCursor();
		try
	    {
			MerlinIO loader = new MerlinIO();
			m.beginRead();
			try
	        {
				loader.writeModel(assignedFileName, m);
	        }
	        catch (Throwable th)
			{
		        guiUtil.showError(app, Intl.intl("File Error"),
		        		String.format(Intl.intl("Could not save %s"), assignedFileName),
		        		th);
		        return false;
			}
			finally
			{
				m.endRead();
			}
			
			// ok so we've succeeded.  Reset the force prompt variable.
			s_forceSavePrompt = false;
			// now we need to update the model.
			m.beginWrite();
			try
			{
				m.filename = assignedFileName;
				m.getEvents().added(new RecentFilesEntry(m.filename));
				m.getEvents().changed(m, new Object[] { MerlinData.MODEL_SAVED });
			}
			finally
			{
				m.endWrite();
			}
	    }
	    finally
	    {
	    	app.endWaitCursor();
	    }
		
		return true;
	}
}
