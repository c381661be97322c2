package merlin.mv.animate.session;

/**
 * A wall clock.
 *
 * The clock starts at 0 time.
 */
public class WallClock extends AClock {
    private long d_timeOffset;
    private long d_timeOnResume;

    /**
     * New clock with 0 time and 1.0 scale using nanoseconds
     */
    public WallClock() {
        this(0, 1.0);
    }

    /**
     * New clock at given time and scale using nanoseconds as ticks,
     * which are interpreted as seconds
     *
     * @param time  decimal seconds
     * @param scale seconds per ns tick
     */
    public WallClock(double time, double scale) {
        setScale(scale);
        setTime(time);
    }


    @Override
    public void setScale(double scale) {
        if (isPaused()) {
            d_timeOnResume = (long) (d_timeOnResume * getScale() / scale);
        } else {
            long now = System.nanoTime();
            long delta = now - d_timeOffset;
            d_timeOffset = now - (long) ((double) delta * (getScale() / scale));
        }
        super.setScale(scale);
    }

    @Override
    public void setTime(double time) {
        // check that the time is in bounds
        double[] range = getRange();
        if (time > range[1]) { time = range[1]; }
        else if (time < range[0]) { time = range[0]; }

        long now = System.nanoTime();
        long tmp = toTickUnit(time);
        if (isPaused()) {
            d_timeOnResume = tmp;
        } else {
            d_timeOffset = now - tmp;
        }
    }

    @Override
    public double getTime() {
        return clampTime(isPaused() ?
            toTimeUnit(d_timeOnResume) :
            toTimeUnit(System.nanoTime() - d_timeOffset));
    }

    @Override
    public double pause() {
        // has no effect when paused
        if (isPaused())  { return getTime(); }

        // save the current time
        d_timeOnResume = System.nanoTime() - d_timeOffset;

        // pause the clock
        super.pause();

        // return the time at which the clock was paused
        return d_timeOnResume * 1e-9 * getScale();
    }

    @Override
    public double resume() {
        // has no effect when not paused
        if (!isPaused()) { return getTime(); }

        // resume the clock
        super.resume();

        // set the offset so the clock continues from the saved time
        d_timeOffset = System.nanoTime() - d_timeOnResume;

        return d_timeOnResume * 1e-9 * getScale();
    }

    private double toTimeUnit(long tickCount) {
        return tickCount * 1e-9 * getScale();
    }

    private long toTickUnit(double timeVal) {
        return (long) (timeVal / (1.0 / 1e9 * getScale()));
    }
}
