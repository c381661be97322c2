/* Stand-in for the vendor's thunderheadeng.gui library (not available): OS shell access: opens a file with the program associated with its type (the command named by the system property teci.open.command if set, else java.awt.Desktop, else xdg-open/open/start). */
package thunderheadeng.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

public final class Win32 {
    private Win32() {
    }

    public static void launchViaExtension(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("File not found: " + file);
        }
        String opener = System.getProperty("teci.open.command");
        if (opener != null && !opener.isEmpty()) {
            new ProcessBuilder(opener, file.getAbsolutePath()).inheritIO().start();
            return;
        }
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
                return;
            }
        }
        catch (IOException | RuntimeException e) {
            // fall back to the OS command
        }
        String os = System.getProperty("os.name", "").toLowerCase();
        String[] cmd = os.contains("win") ? new String[] { "cmd", "/c", "start", "\"\"", file.getAbsolutePath() }
                : os.contains("mac") ? new String[] { "open", file.getAbsolutePath() } : new String[] { "xdg-open", file.getAbsolutePath() };
        new ProcessBuilder(cmd).inheritIO().start();
    }
}
