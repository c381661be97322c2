/*
 * Opens the material database dialog as a modal window, queued through data.uiLater rather than
 * shown directly inside run.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.MaterialDlg;

public class ManageMaterials extends AMerlinOp
{
  public static final UIHook UI_HOOK = new UIHook(new ManageMaterials(), Intl.intl("Manage Material Database..."), 0);

  public ManageMaterials()
  {
  }

  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    data.uiLater(() -> {
      final MaterialDlg dlg = new MaterialDlg(app.getActiveFrame(), data.materials, null, false);
      dlg.doModal();
    });
  }
}
