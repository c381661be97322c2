/*
 * Supplies crash-time hooks to the GUI framework. It gives a crash-log directory taken from the
 * open model's file location. Its cleanup cancels autosave, reports the autosave file and closes
 * the license manager. Both methods return quietly when no application or model data exists.
 */
package merlin;

import java.io.File;
import java.util.List;

import merlin.data.MerlinData;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.ICrashHandler;

public class CrashHandler implements ICrashHandler {
  public static final CrashHandler INSTANCE = new CrashHandler();

  public String getLogFileDir() {
    final MerlinApp app = MerlinApp.getApp();
    if (app == null) return null;
    final MerlinData data = app.getData();
    if (data == null) return null;
    String filename;
    // The filename is read under the data's read lock, and endRead sits in finally so the lock is
    // released even if the read throws.
    data.beginRead();
    try {
      filename = data.filename;
    } finally {
      data.endRead();
    }
    if (filename != null) {
      final File modelFile = new File(filename);
      return modelFile.getParent();
    } else {
      return null;
    }
  }

  /**
   * Cleanup runs only when both the application and its data exist, so with no model loaded the
   * license manager is left open.
   */
  public void cleanup(@SuppressWarnings("unused") final Application app, final List<String> extras) {
    if (MerlinApp.getApp() != null && MerlinApp.getApp().getData() != null) {
      final String autosaveFileName = MerlinApp.getApp().getData().backup.cancelAutosave();
      if (autosaveFileName != null) {
        extras.add(Intl.intl("Autosave File")+": "+autosaveFileName);
      }
      PathfinderLM.getInstance().closeLM();
    }
  }
}
