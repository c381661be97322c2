/*
 * Drives the session time from the MVAnimSession's clock on each update. When the clock runs past
 * the session's range in its play direction, the clock is clamped or wrapped, and TIME_CHANGED is
 * posted only when the time actually moves. A negative clock scale counts as playing backwards.
 */
package merlin.mv.animate.animators;

import merlin.animate.AnimEvt;
import merlin.animate.AnimSession;
import merlin.animate.IAnimator;
import merlin.mv.animate.session.IClock;
import merlin.mv.animate.session.MVAnimSession;

public class TimeAnimator implements IAnimator {
    private final MVAnimSession d_session;
    private final boolean d_loop;

    public TimeAnimator(MVAnimSession p_session, boolean p_loop) {
        d_session = p_session;
        d_loop = p_loop;
    }

    public boolean update(AnimSession session) {
        double t = getTime(session);
        // Skipping equal times avoids a redundant event on frames where the clock did not advance.
        if (t != session.t) {
            session.t = t;
            session.postEvent(new AnimEvt(AnimEvt.Type.TIME_CHANGED));
        }
        // Returns true once the clock is paused or, without looping, has reached the end of the
        // range in its direction.
        return !isClockRunning(session);
    }

    private double getTime(AnimSession session) {
        IClock clock = d_session.clock;
        boolean reversed = clock.getScale() < 0.0;

        double t = clock.getTime();

        if (!reversed && t >= session.maxTime) {
            double clockT;
            // Wraps into the range: with min 0, max 10 and t = 23, the factor 2.3 keeps 0.3,
            // giving clock time 3.
            if (d_loop) {
                double scale = d_session.maxTime - d_session.minTime;
                double factor = (t - d_session.minTime) / scale;
                factor = factor - Math.floor(factor);
                clockT = d_session.minTime + factor * scale;
            } else {
                clockT = session.maxTime;
            }
            // Writing the value back keeps the clock in step, so later reads start from the
            // wrapped or clamped time.
            clock.setTime(clockT);
            t = clockT;
        } else if (reversed && t < session.minTime) {
            double clockT;
            // Wraps down from the top of the range: t = -4 gives factor 1.4, which keeps 0.4, so
            // the clock time becomes 6.
            if (d_loop) {
                double scale = d_session.maxTime - d_session.minTime;
                double factor = (d_session.maxTime - t) / scale;
                factor = factor - Math.floor(factor);
                clockT = d_session.maxTime - factor * scale;
            } else {
                clockT = session.minTime;
            }
            clock.setTime(clockT);
            t = clockT;
        }

        return t;
    }

    private boolean isClockRunning(AnimSession session) {
        IClock clock = d_session.clock;
        if (clock.isPaused()) {
            return false;
        } else if (d_loop) {
            return true;
        }

        boolean reversed = clock.getScale() < 0.0;
        return !reversed && session.t < session.maxTime ||
                reversed && session.t > session.minTime;
    }
}
