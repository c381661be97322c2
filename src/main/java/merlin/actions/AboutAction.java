/*
 * Shows the About dialog, owned by the application's main frame and given the PathfinderLM
 * instance, whenever this action runs.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.PathfinderLM;
import merlin.data.MerlinData;
import merlin.gui.AboutDlg;

public class AboutAction extends AMerlinOp {
    /**
     * Binds one shared action instance to its translated menu label.
     */
    public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About..."));

    public void run(MerlinApp app, MerlinData data) {
        new AboutDlg(app.getMainFrame(), PathfinderLM.getInstance()).doModal();
    }
}
