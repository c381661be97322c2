/* Stand-in for the vendor's inferno simulator library (not available): go to a point on the mesh. */
package inferno.data2.ai;

import inferno.data2.TriPoint;

import java.util.Objects;

public class PointGoal implements IGoal {
    private static final long serialVersionUID = 1L;

    private final TriPoint d_point;
    public final double radius;

    public PointGoal(TriPoint tp, double radius) {
        d_point = tp;
        this.radius = radius;
    }

    /** @return the point to go to (the arguments are unused). */
    public TriPoint getSeekPoint(Object occ, Object kb) {
        return d_point;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PointGoal))
            return false;
        PointGoal g = (PointGoal) o;
        return Objects.equals(d_point, g.d_point) && Double.compare(radius, g.radius) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(d_point) * 31 + Double.hashCode(radius);
    }
}
