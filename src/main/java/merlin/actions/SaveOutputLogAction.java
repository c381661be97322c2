/*
 * Copies the output log file to a text file the user picks. The suggested name comes from the
 * model's filename, which is read under the read lock. Cancelling the dialog copies nothing.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.OutputLog;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;

public class SaveOutputLogAction extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(
		new SaveOutputLogAction(),
		Intl.intl("Save Output &Log..."),
		UIHook.BACKGROUND);
	
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		String srcName = null;
		data.beginRead();
		try
		{
			srcName = data.filename;
		}
		finally
		{
			data.endRead();
		}
		
		if (null == srcName)
		{
			srcName = "log.txt";
		}
		else
		{
			// The suggested name is the first piece of the split filename with _log.txt appended.
			String[] parts = FilenameManager.splitFilename(srcName);
			srcName = parts[0] + "_log" + ".txt";
		}
		
		File dstFile = guiUtil.getSaveFile(app, data, "LastDir.Open",
				srcName, "txt", Intl.intl("Text Document"));
		if (dstFile == null)
		{
			return;
		}
		
		try
		{
			System.out.printf("Copying log file to: %s%n", dstFile.getAbsolutePath());
			CopyFile.copy(OutputLog.logFile, dstFile);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			// The error dialog is posted through data.ui rather than shown directly, while the
			// stack trace still goes to standard error.
			data.ui(() ->
			{
				JOptionPane.showMessageDialog(app.getMainFrame(), e.getLocalizedMessage());
			});
		}
	}
}
