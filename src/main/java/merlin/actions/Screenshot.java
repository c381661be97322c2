/*
 * Opens a modal snapshot dialog over the main frame and model view, holding the model's read lock
 * until the dialog returns; the finally block releases it even if the dialog throws.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.SnapshotDialog;

public class Screenshot extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(
		new Screenshot(),
		Intl.intl("Screenshot...,-,Take a screenshot of the current model"),
		UIHook.EVENT_OP);
	
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.beginRead();
		try
		{
	        SnapshotDialog dlg = new SnapshotDialog(app.getMainFrame(), app.getModelView());
            dlg.doModal();
		}
		finally
		{
			data.endRead();
		}
	}	
}
