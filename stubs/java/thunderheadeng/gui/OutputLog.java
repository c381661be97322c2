/* Stand-in for the vendor's thunderheadeng.gui library (not available): copies System.out and System.err into a log file (logFile) while the program runs. */
package thunderheadeng.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public final class OutputLog {
    /** The current log file (null before begin). */
    public static File logFile;

    private static PrintStream s_origOut;
    private static PrintStream s_origErr;
    private static OutputStream s_file;

    private OutputLog() {
    }

    /** Starts logging to {@code <prefs dir>/<appName>_log.txt} (overwritten each run). */
    public static synchronized void begin(String appName) {
        if (s_file != null) {
            return;
        }
        File f = new File(new File(Application.getPrefsFilename(appName)).getAbsoluteFile().getParentFile(), appName + "_log.txt");
        try {
            f.getParentFile().mkdirs();
            s_file = new FileOutputStream(f);
        }
        catch (IOException e) {
            try {
                f = File.createTempFile(appName + "_log", ".txt");
                s_file = new FileOutputStream(f);
            }
            catch (IOException e2) {
                System.err.println("No output log: " + e2);
                return;
            }
        }
        logFile = f;
        s_origOut = System.out;
        s_origErr = System.err;
        System.setOut(new PrintStream(new Tee(s_origOut, s_file), true));
        System.setErr(new PrintStream(new Tee(s_origErr, s_file), true));
    }

    /** Stops logging and restores the console streams (the log file stays). */
    public static synchronized void end() {
        if (s_file == null) {
            return;
        }
        System.out.flush();
        System.err.flush();
        System.setOut(s_origOut);
        System.setErr(s_origErr);
        try {
            s_file.close();
        }
        catch (IOException e) {
            // ignore
        }
        s_file = null;
    }

    private static final class Tee extends OutputStream {
        private final OutputStream d_a;
        private final OutputStream d_b;

        Tee(OutputStream a, OutputStream b) {
            d_a = a;
            d_b = b;
        }

        @Override
        public void write(int b) throws IOException {
            d_a.write(b);
            synchronized (OutputLog.class) {
                if (s_file == d_b) {
                    d_b.write(b);
                }
            }
        }

        @Override
        public void write(byte[] buf, int off, int len) throws IOException {
            d_a.write(buf, off, len);
            synchronized (OutputLog.class) {
                if (s_file == d_b) {
                    d_b.write(buf, off, len);
                }
            }
        }

        @Override
        public void flush() throws IOException {
            d_a.flush();
            synchronized (OutputLog.class) {
                if (s_file == d_b) {
                    d_b.flush();
                }
            }
        }
    }
}
