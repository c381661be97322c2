/* Stand-in for the vendor's thunderheadeng.gui library (not available): model backups: a copy of each opened file and a timed autosave through the IHandler while the model is modified. */
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * For a model file {@code dir/name.ext}: the backup made on open is {@code dir/name_backup.ext} and the
 * autosave file is {@code dir/name_autosave.ext} (an untitled model autosaves to the temp folder).
 * While autosave is enabled and the model is modified, the handler saves the autosave file once per period.
 */
public class ModelBackup {
    public interface IHandler {
        void save(File file) throws Exception;
    }

    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

    private static final String BACKUP = "_backup";
    private static final String AUTOSAVE = "_autosave";

    private final String d_appName;
    private final String d_ext;
    private final IHandler d_handler;
    private long d_periodMs = (long) (DEF_AUTOSAVE_PERIOD.getValue(SI.SECOND) * 1000);
    private boolean d_autosave = false;
    private boolean d_backup = true;
    private boolean d_modified = false;
    private String d_filename;
    private File d_lastAutosave;
    private ScheduledExecutorService d_timer;
    private ScheduledFuture<?> d_pending;

    public ModelBackup(String appName, String ext, IHandler handler) {
        d_appName = appName;
        d_ext = ext;
        d_handler = handler;
    }

    public synchronized void setAutosavePeriod(UnitDouble period) {
        long ms = (long) (period.getValue(SI.SECOND) * 1000);
        if (ms != d_periodMs) {
            d_periodMs = Math.max(1000, ms);
            reschedule(true);
        }
    }

    public synchronized void setAutosaveEnabled(boolean enabled) {
        d_autosave = enabled;
        reschedule(false);
    }

    public synchronized void setBackupEnabled(boolean enabled) {
        d_backup = enabled;
    }

    public synchronized void setFilename(String filename) {
        d_filename = filename;
    }

    /** Modified starts the autosave countdown; not modified (saved/loaded) stops it and removes the autosave file. */
    public synchronized void setModified(boolean modified) {
        d_modified = modified;
        if (!modified && d_lastAutosave != null) {
            d_lastAutosave.delete();
            d_lastAutosave = null;
        }
        reschedule(false);
    }

    /** Stops autosaving; @return the path of the last autosave file (null if none). */
    public synchronized String cancelAutosave() {
        d_autosave = false;
        reschedule(false);
        return d_lastAutosave != null && d_lastAutosave.exists() ? d_lastAutosave.getAbsolutePath() : null;
    }

    /** Copies a model file that was opened to its backup file (if backups are enabled). */
    public void createBackupFile(String modelFile) throws IOException {
        if (!d_backup || modelFile == null || isReservedPath(modelFile)) {
            return;
        }
        File src = new File(modelFile);
        if (src.isFile()) {
            Files.copy(src.toPath(), derived(modelFile, BACKUP).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The backup (else autosave) file of a model file, if one exists. */
    public File getBackupFile(String modelFile) {
        if (modelFile == null || isReservedPath(modelFile)) {
            return null;
        }
        File b = derived(modelFile, BACKUP);
        if (b.isFile()) {
            return b;
        }
        File a = derived(modelFile, AUTOSAVE);
        return a.isFile() ? a : null;
    }

    /** Whether path names one of our backup or autosave files. */
    public boolean isReservedPath(String path) {
        if (path == null) {
            return false;
        }
        String n = new File(path).getName().toLowerCase();
        String e = "." + d_ext.toLowerCase();
        return n.endsWith(BACKUP + e) || n.endsWith(AUTOSAVE + e) || new File(path).getAbsoluteFile().equals(untitledAutosave());
    }

    private File derived(String modelFile, String suffix) {
        File f = new File(modelFile).getAbsoluteFile();
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(f.getParentFile(), base + suffix + "." + d_ext);
    }

    private File untitledAutosave() {
        return new File(System.getProperty("java.io.tmpdir"), d_appName + "_untitled" + AUTOSAVE + "." + d_ext).getAbsoluteFile();
    }

    private File autosaveFile() {
        return d_filename == null || d_filename.equals("null") ? untitledAutosave() : derived(d_filename, AUTOSAVE);
    }

    private void reschedule(boolean restart) {
        boolean want = d_autosave && d_modified;
        if (!want || restart) {
            if (d_pending != null) {
                d_pending.cancel(false);
                d_pending = null;
            }
        }
        if (want && d_pending == null) {
            if (d_timer == null) {
                d_timer = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, d_appName + " autosave");
                    t.setDaemon(true);
                    return t;
                });
            }
            d_pending = d_timer.schedule(this::autosave, d_periodMs, TimeUnit.MILLISECONDS);
        }
    }

    private void autosave() {
        File f;
        synchronized (this) {
            d_pending = null;
            if (!d_autosave || !d_modified) {
                return;
            }
            f = autosaveFile();
        }
        try {
            d_handler.save(f);
            synchronized (this) {
                d_lastAutosave = f;
            }
            System.out.println("Autosaved to " + f);
        }
        catch (Exception e) {
            System.err.println("Autosave to " + f + " failed: " + e);
        }
        synchronized (this) {
            reschedule(false);
        }
    }
}
