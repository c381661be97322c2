/*
 * Saves the model to the given file through a background UI operation that holds the data's read
 * lock while writing, then rethrows any recorded IOException on the caller's thread.
 */
package merlin;

import java.io.File;
import java.io.IOException;

import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.ModelBackup;

public class BackupHandler implements ModelBackup.IHandler {
  public void save(final File file) throws Exception {
    // This is a one-slot array because the anonymous operation can only capture effectively final
    // locals.
    final Exception[] caughtExc = new Exception[] { null };
    UIHook.run(null, "BackupHandler.save", new AMerlinOp() {
        @Override public void run(final MerlinApp app, final MerlinData data) {
          final MerlinIO io = new MerlinIO();
          data.beginRead();
          try {
            io.writeModel(file.getAbsolutePath(), data);
          } catch (final IOException e) {
          	caughtExc[0] = e;
          	return;
          } finally {
            // This runs after a successful write and after the early return, so the read lock is
            // released either way.
            data.endRead();
          }
        }
      }, UIHook.EVENT_OP | UIHook.WAIT_FOR_OP | UIHook.SKIP_PROP_COMMIT | UIHook.BACKGROUND);
    if (caughtExc[0] != null) {
      throw caughtExc[0];
    }
  }
}
