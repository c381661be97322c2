/*
 * Save As action: always passes true to Save.saveToFile, so the file dialog appears even when the
 * model already has a filename.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class SaveAs extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(
		new SaveAs(),
		Intl.intl("Save &As...,-,Save model,Save the current model to a new file"));
	
	@Override
	public void run(MerlinApp app, MerlinData m)
	{
		Save.saveToFile(app, m, true);
	}	
}
