/* Stand-in for the vendor's thunderheadeng.gui library (not available): base class of the program: preferences, main frame, frame registry, wait cursors, install folder, native libraries, quit. */
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;

import thunderheadeng.util.TeciProps;

/**
 * The constructor registers the instance (see {@link #getApp()}), reads the preferences through
 * {@link #loadPreferences()} (empty on the first run), applies {@link #loadSafeModeProps} in safe mode
 * ({@code -safemode} argument or {@code -Dsafemode}), calls {@link #loadLibraries()}, and creates the
 * (hidden) main frame with the menu bar of {@link #createMenuBar()}; closing that frame calls
 * {@code quit(true)}.
 */
public class Application {
    /** System property naming the install folder. */
    public static final String PROP_INSTALL_DIR = "teci.install.dir";
    /** System property naming the folder of the preferences file (default: ~/.appname). */
    public static final String PROP_PREFS_DIR = "teci.prefs.dir";

    private static Application s_app;

    protected TeciProps d_props;

    private final String d_appName;
    private final String[] d_args;
    private final boolean d_safeMode;
    private final JFrame d_mainFrame;
    private final List<JFrame> d_frames = new CopyOnWriteArrayList<>();
    private String d_installDir;
    private File d_workingDir;

    public Application(String appName, String[] args) {
        s_app = this;
        d_appName = appName;
        d_args = args == null ? new String[0] : args.clone();
        boolean safe = Boolean.getBoolean("safemode");
        for (String a : d_args) {
            safe |= "-safemode".equalsIgnoreCase(a);
        }
        d_safeMode = safe;

        try {
            d_props = loadPreferences();
        }
        catch (IOException | RuntimeException e) {
            System.out.println(appName + ": no preferences read (" + e.getMessage() + "), starting with defaults");
        }
        if (d_props == null) {
            d_props = new TeciProps();
        }
        if (d_safeMode) {
            loadSafeModeProps(d_props);
        }

        loadLibraries();

        d_mainFrame = new JFrame(appName);
        d_mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        d_mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit(true);
            }
        });
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        d_mainFrame.setSize(Math.min(1280, screen.width), Math.min(800, screen.height));
        d_mainFrame.setLocationRelativeTo(null);
        d_frames.add(d_mainFrame);
        d_mainFrame.setJMenuBar(createMenuBar());
    }

    /** The running application (null before one is constructed). */
    public static Application getApp() {
        return s_app;
    }

    public String getAppName() {
        return d_appName;
    }

    public boolean isSafeMode() {
        return d_safeMode;
    }

    /** The preferences file of an application: {@code <prefs dir>/<appName>.properties}. */
    public static String getPrefsFilename(String appName) {
        String dir = System.getProperty(PROP_PREFS_DIR);
        if (dir == null) {
            dir = new File(System.getProperty("user.home"), "." + appName.toLowerCase()).getPath();
        }
        return new File(dir, appName + ".properties").getPath();
    }

    /** Reads the preferences (overridden by the program); the base reads {@link #getPrefsFilename}. */
    protected TeciProps loadPreferences() throws IOException {
        TeciProps props = new TeciProps();
        try (java.io.InputStream in = new java.io.FileInputStream(getPrefsFilename(d_appName))) {
            props.load(in);
        }
        return props;
    }

    /** Adjusts the preferences for safe mode (the base changes nothing). */
    protected void loadSafeModeProps(TeciProps props) {
    }

    /** Hook to load native libraries with {@link #loadLib(String)}. */
    protected void loadLibraries() {
    }

    /** Writes the preferences to {@link #getPrefsFilename}. */
    public void savePreferences() {
        File f = new File(getPrefsFilename(d_appName));
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(f)) {
            d_props.store(out, d_appName + " preferences");
        }
        catch (IOException e) {
            System.err.println("Could not save preferences to " + f + ": " + e);
        }
    }

    public TeciProps getPrefs() {
        return d_props;
    }

    public String getPreference(String key) {
        return d_props.getProperty(key);
    }

    public void setPreference(String key, String value) {
        if (value == null) {
            d_props.remove(key);
        }
        else {
            d_props.setProperty(key, value);
        }
    }

    /** A fresh, empty menu bar (the program fills its own). */
    public JMenuBar createMenuBar() {
        return new JMenuBar();
    }

    public JFrame getMainFrame() {
        return d_mainFrame;
    }

    /** The focused registered frame, else the main frame. */
    public JFrame getActiveFrame() {
        for (JFrame f : d_frames) {
            if (f.isActive() || f.isFocused()) {
                return f;
            }
        }
        return d_mainFrame;
    }

    public void addFrame(guiFrame frame) {
        if (!d_frames.contains(frame)) {
            d_frames.add(frame);
        }
    }

    public void removeFrame(JFrame frame) {
        if (frame != d_mainFrame) {
            d_frames.remove(frame);
        }
    }

    public List<JFrame> getFrames() {
        return new ArrayList<>(d_frames);
    }

    /** The wait-cursor managers of all registered frames (a fresh list the caller may extend). */
    public List<WaitCursorMgr> getWaitMgrs() {
        List<WaitCursorMgr> mgrs = new ArrayList<>();
        for (JFrame f : d_frames) {
            mgrs.add(WaitCursorMgr.get(f));
        }
        return mgrs;
    }

    public void beginWaitCursor() {
        for (WaitCursorMgr m : getWaitMgrs()) {
            m.beginWaitCursor(true);
        }
    }

    public void endWaitCursor() {
        for (WaitCursorMgr m : getWaitMgrs()) {
            m.endWaitCursor();
        }
    }

    /** Shows an error message box over the active frame (queued when called off the event thread). */
    public void error(String title, String message) {
        Runnable r = () -> JOptionPane.showMessageDialog(getActiveFrame(), message, title, JOptionPane.ERROR_MESSAGE);
        if (EventQueue.isDispatchThread()) {
            r.run();
        }
        else {
            EventQueue.invokeLater(r);
        }
    }

    /** Remembers the folder of path (path may name a file or a folder). */
    public void setWorkingDir(String path) {
        if (path == null) {
            return;
        }
        File f = new File(path).getAbsoluteFile();
        d_workingDir = f.isDirectory() ? f : f.getParentFile();
    }

    public String getWorkingDir() {
        return d_workingDir != null ? d_workingDir.getPath() : System.getProperty("user.dir");
    }

    /** Whether folder is the program's install folder (the program overrides this; the base knows none). */
    public boolean isInstallFolder(File folder) {
        return false;
    }

    /**
     * The install folder: the {@value #PROP_INSTALL_DIR} system property, else the first of the
     * working folder and its parents, the code location and its parents, and {@code stubs/install}
     * under the working folder that {@link #isInstallFolder} accepts, else that {@code stubs/install}.
     */
    public String getInstallDir() {
        if (d_installDir == null) {
            d_installDir = findInstallDir();
        }
        return d_installDir;
    }

    private String findInstallDir() {
        String prop = System.getProperty(PROP_INSTALL_DIR);
        if (prop != null) {
            return new File(prop).getAbsolutePath();
        }
        List<File> starts = new ArrayList<>();
        starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
        try {
            starts.add(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsoluteFile());
        }
        catch (Exception | Error e) {
            // no code location
        }
        File def = new File(System.getProperty("user.dir"), "stubs/install").getAbsoluteFile();
        List<File> candidates = new ArrayList<>();
        for (File start : starts) {
            for (File f = start; f != null; f = f.getParentFile()) {
                candidates.add(f);
            }
        }
        candidates.add(def);
        for (File f : candidates) {
            try {
                if (f.isDirectory() && isInstallFolder(f)) {
                    return f.getPath();
                }
            }
            catch (RuntimeException e) {
                // unreadable folder
            }
        }
        return def.getPath();
    }

    public File getResourceFile(String relPath) {
        return new File(getInstallDir(), relPath);
    }

    /** Loads a native library from java.library.path or the install folder's lib/; reports, never throws. */
    protected void loadLib(String name) {
        try {
            System.loadLibrary(name);
            System.out.println("Loaded native library " + name);
            return;
        }
        catch (UnsatisfiedLinkError | SecurityException e) {
            File f = new File(getResourceFile("lib"), System.mapLibraryName(name));
            if (f.isFile()) {
                try {
                    System.load(f.getAbsolutePath());
                    System.out.println("Loaded native library " + f);
                    return;
                }
                catch (UnsatisfiedLinkError | SecurityException e2) {
                    System.err.println("Native library " + f + " could not be loaded: " + e2.getMessage());
                    return;
                }
            }
            System.err.println("Native library " + name + " not available: " + e.getMessage());
        }
    }

    /** Saves the preferences, disposes all frames and exits. */
    public void quit(boolean allowCancel) {
        try {
            savePreferences();
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
        System.exit(0);
    }
}
