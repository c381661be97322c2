/* Stand-in for the vendor's thunderheadeng.gui library (not available): application hook called by CrashCatcher when the program crashes. */
package thunderheadeng.gui;

import java.util.List;

public interface ICrashHandler {
    /** Folder the crash report is written to (null = the output log's folder). */
    String getLogFileDir();

    /** Last chance to save state; adds extra report lines (e.g. autosave file names) to extras. */
    void cleanup(Application app, List<String> extras);
}
