/*
 * Starts a fresh model once the user has had the chance to save changes. The unit system is chosen
 * from preferences, and rendering is paused for the whole reset.
 */
package merlin.actions;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

public class New extends AMerlinOp
{
  public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/New16.gif");
  public static final UIHook UI_HOOK = new UIHook(new New(),Intl.intl("&New,N,New Model,Create a new model"),ICON);

  @Override
  public void run(final MerlinApp app, final MerlinData data)
  {
    if (app.promptSaveIfModified()) {
      newModel(app, data);
    }
  }

  public static boolean newModel(final MerlinApp app, final MerlinData data)
  {
    // Rendering stays paused until the data and the model view are both reset.
    app.getModelView().getRenderComp().pauseRender();

    data.beginWrite();
    try {
      // Breaks the undo chain so undo cannot step back into the previous model.
      Undo.insertEntry_breakChain(data);
      // set default unit system from prefs
      String defUnitSysName = MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
      // Only an exact match with the English system's name selects it; a missing preference or any
      // other value gives SI.
      if (defUnitSysName == null || !defUnitSysName.equals(EnglishUS.getInstance().getSystemName())) {
        app.getData().setUnitSystem(SIUS.getInstance());
      } else {
        app.getData().setUnitSystem(EnglishUS.getInstance());
      }

      data.reset();
    } finally {
      data.endWrite();
    }
    app.getModelView().reset();
    app.getModelView().getRenderComp().resumeRender(true);
    return true;
  }
}
