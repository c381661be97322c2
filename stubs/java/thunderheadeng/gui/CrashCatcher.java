/* Stand-in for the vendor's thunderheadeng.gui library (not available): Java crash reporting: records recent actions and reports uncaught exceptions (report file + console/log) after letting the ICrashHandler clean up. */
package thunderheadeng.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

public final class CrashCatcher {
    private static final int MAX_ACTIONS = 50;

    private static final Deque<String> s_actions = new ArrayDeque<>();
    private static String s_appName = "app";
    private static String s_version = "";
    private static ICrashHandler s_handler;
    private static int s_level;
    private static File s_lastReport;

    private CrashCatcher() {
    }

    /** Installs the default uncaught-exception handler (also reached by event-thread exceptions). */
    public static synchronized void install(String appName, String version, ICrashHandler handler, int level) {
        s_appName = appName;
        s_version = version;
        s_handler = handler;
        s_level = level;
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> report(t, e));
    }

    /** Remembers the name of a user action for the crash report. */
    public static void logAction(String name) {
        String line = new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + name;
        synchronized (s_actions) {
            s_actions.addLast(line);
            while (s_actions.size() > MAX_ACTIONS) {
                s_actions.removeFirst();
            }
        }
        System.out.println("[action] " + name);
    }

    public static List<String> getActionLog() {
        synchronized (s_actions) {
            return new ArrayList<>(s_actions);
        }
    }

    /** The report file written for the last crash (null if none). */
    public static synchronized File getLastReport() {
        return s_lastReport;
    }

    /** Writes a crash report for e to the console/log and to a report file. */
    public static void report(Thread thread, Throwable e) {
        List<String> extras = new ArrayList<>();
        String dir = null;
        ICrashHandler handler;
        synchronized (CrashCatcher.class) {
            handler = s_handler;
        }
        if (handler != null) {
            try {
                dir = handler.getLogFileDir();
            }
            catch (Throwable t) {
                extras.add("getLogFileDir failed: " + t);
            }
            try {
                handler.cleanup(Application.getApp(), extras);
            }
            catch (Throwable t) {
                extras.add("cleanup failed: " + t);
            }
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("==== " + s_appName + " " + s_version + " crash report (level " + s_level + ") ====");
        pw.println("Time: " + new Date());
        pw.println("Thread: " + (thread == null ? "?" : thread.getName()));
        pw.println("Java: " + System.getProperty("java.version") + ", OS: " + System.getProperty("os.name") + " " + System.getProperty("os.arch"));
        for (String x : extras) {
            pw.println(x);
        }
        pw.println("Recent actions:");
        for (String a : getActionLog()) {
            pw.println("  " + a);
        }
        pw.println("Exception:");
        e.printStackTrace(pw);
        pw.flush();
        String text = sw.toString();
        System.err.print(text);
        File folder = dir != null ? new File(dir) : OutputLog.logFile != null ? OutputLog.logFile.getAbsoluteFile().getParentFile()
                : new File(System.getProperty("java.io.tmpdir"));
        File f = new File(folder, s_appName + "_crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
            System.err.println("Crash report written to " + f.getAbsolutePath());
            synchronized (CrashCatcher.class) {
                s_lastReport = f;
            }
        }
        catch (IOException io) {
            System.err.println("Could not write crash report " + f + ": " + io);
        }
    }
}
