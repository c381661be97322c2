/* Stand-in for the vendor's inferno simulator library (not available): wait for a time. */
package inferno.data2.ai;

public class WaitGoal implements IGoal {
    private static final long serialVersionUID = 1L;

    public final double time;

    public WaitGoal(double time) {
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WaitGoal && Double.compare(time, ((WaitGoal) o).time) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(time);
    }
}
