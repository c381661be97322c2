/*
 * Steps an animation session on the Swing event thread, rescheduling each step until the session
 * reports completion; session events restart stepping when it is idle.
 */
package merlin.mv.animate;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import merlin.animate.AnimSession;
import merlin.animate.ISessionListener;
import merlin.mv.animate.session.MVAnimSession;

public class MVSessionRunner implements Runnable, ISessionListener {
    private final MVAnimSession d_session;
    private boolean d_running;
    private final AtomicBoolean d_awake;

    public MVSessionRunner(MVAnimSession session) {
        d_session = session;
        d_running = true;
        d_awake = new AtomicBoolean(false);
        d_session.addListener(this);
    }

    public void eventPosted(AnimSession session) {
        // Only the event that flips the flag schedules a run; other events rely on the run already
        // queued.
        if (d_awake.compareAndSet(false, true)) {
            SwingUtilities.invokeLater(this);
        }
    }

    public void stop() {
        d_running = false;
        d_session.removeListener(this);
    }

    public void run() {
        // A run queued before stop exits without animating.
        if (!d_running) {
            return;
        }

        d_awake.set(true);
        boolean done = d_session.animate();
        d_session.updateViews();

        // Keep stepping until the session reports it has finished.
        if (done) {
            // Clearing the flag lets the next posted event restart stepping.
            d_awake.set(false);
        } else {
            SwingUtilities.invokeLater(this);
        }
    }
}
