package merlin.mv.animate.session;

public interface IClock {
    /** return current time */
    public double getTime();

    /** set current time */
    public void setTime(double time);

    /** set number of seconds per timeTick */
    public void setScale(double scale);
    /** return number of seconds per timeTick */
    public double getScale();

    // range of times (inclusive)
    public void setRange(double min, double max);
    public double[] getRange();

    public double pause(); // pause
    public double resume(); // resume (un-pause)
    public boolean isPaused();
}
