/*
 * Holds the clock state that concrete clocks share: an inclusive time range that starts unbounded,
 * a time scale that starts at 1.0, and a paused flag. Subclasses call clampTime to keep times
 * inside that range.
 */
package merlin.mv.animate.session;

public abstract class AClock implements IClock {
    // time range bounds are inclusive
    private double d_min = Double.NEGATIVE_INFINITY;
    private double d_max = Double.POSITIVE_INFINITY;

    /**
     * Convenience method to clamp the time to min and max of the clock
     */
    protected double clampTime(double time) {
        // With a range of 0 to 10, 12 gives 10 and -1 gives 0. A NaN time fails both comparisons
        // and comes back unchanged. The bounds are not checked against each other.
        if (time < d_min) {
            return d_min;
        } else if (time > d_max) {
            return d_max;
        } else {
            return time;
        }
    }

    @Override
    public void setRange(double min, double max) {
        d_min = min;
        d_max = max;
    }

    @Override
    public double[] getRange() {
        // A fresh array is built on each call, so writing into it does not change the clock's
        // range.
        return new double[] { d_min, d_max };
    }

    private double d_scale = 1.0;

    @Override
    public void setScale(double scale) {
        d_scale = scale;
    }

    @Override
    public double getScale() {
        return d_scale;
    }

    private boolean d_paused = false;

    @Override
    public double pause() {
        d_paused = true;
        // This base version only sets the flag and always returns 0. The same holds for resume.
        return 0;
    }

    @Override
    public double resume() {
        d_paused = false;
        return 0;
    }

    @Override
    public boolean isPaused() { return d_paused; }
}
