/*
 * Menu action that opens the modal activation dialog over the active frame, backed by the
 * PathfinderLM instance.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.PathfinderLM;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

/**
 * frontend for activation. show the activation dialog.
 * 
 */
public class License extends AMerlinOp
{
    public static final UIHook UI_HOOK =
            new UIHook(
                new License(),
                Intl.intl("&License...,-,Pathfinder License,Edit license settings"),
                1);

    public void run(MerlinApp app, MerlinData data)
    {
        final ActivationDlg pd = new ActivationDlg(app.getActiveFrame(),
            PathfinderLM.getInstance());
        // doModal blocks until the dialog closes and returns its result code.
        int rc = pd.doModal();
        if (rc == 1)
        {
        }
    }

}
