/*
 * Registers a menu hook for finding objects; running it opens the find dialog modelessly over the
 * main frame for the current data.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.FindDlg;

/**
 * Opens the find dialog.
 */

public class FindAction extends AMerlinOp {
    public final static UIHook UI_HOOK = new UIHook(
            new FindAction(),
            Intl.intl("&Find...,F,Find an object,Find an object"));

    public FindAction() {
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        (new FindDlg(app.getMainFrame(), md)).doModeless();
    }
}
