/* Stand-in for the vendor's thunderheadeng.util library (not available): thread-safe progress/cancel state shared
 * by a worker task and a progress display. */
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

public class TaskProgress {
    private int d_progress;
    private int d_max;
    private String d_message = "";
    private boolean d_indeterminate;
    private volatile boolean d_cancelled;

    public TaskProgress() {
    }

    public synchronized void setMax(int max) {
        d_max = max;
    }

    public synchronized void setProgress(int progress) {
        d_progress = progress;
    }

    public synchronized void setMessage(String message) {
        d_message = message;
    }

    public synchronized String getMessage() {
        return d_message;
    }

    public synchronized void setIndeterminate(boolean indeterminate) {
        d_indeterminate = indeterminate;
    }

    public synchronized boolean isIndeterminate() {
        return d_indeterminate;
    }

    /** {progress, max}. */
    public synchronized int[] getProgress() {
        return new int[] { d_progress, d_max };
    }

    /** False once cancelled. */
    public boolean isRunning() {
        return !d_cancelled;
    }

    public void cancel() {
        d_cancelled = true;
    }

    /** Throws CancellationException when cancelled. */
    public void check() {
        if (d_cancelled) {
            throw new CancellationException();
        }
    }

    /** Starts over: not cancelled, no progress, determinate. */
    public synchronized void reset() {
        d_cancelled = false;
        d_progress = 0;
        d_max = 0;
        d_indeterminate = false;
    }

    /** Starts a new step of the same task: progress 0 of max (a cancellation stays in force). */
    public synchronized void reset(int max) {
        d_progress = 0;
        d_max = max;
        d_indeterminate = false;
    }
}
