/* Stand-in for the vendor's thunderheadeng.geometry library (not available): elementary 2D vector helpers. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public final class Util2D {
    private Util2D() {}

    /** b - a. */
    public static Vector2d vector(Point2d a, Point2d b) {
        return new Vector2d(b.x - a.x, b.y - a.y);
    }

    /** Signed angle in (-PI, PI] turning a onto b (counter-clockwise positive). */
    public static double angle(Vector2d a, Vector2d b) {
        return sAngle(a.x, a.y, b.x, b.y);
    }

    /** Signed angle in (-PI, PI] turning (ax,ay) onto (bx,by) (counter-clockwise positive). */
    public static double sAngle(double ax, double ay, double bx, double by) {
        return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
    }

    /** z component of a x b. */
    public static double cross(Vector2d a, Vector2d b) {
        return a.x * b.y - a.y * b.x;
    }

    public static Point2d linePoint(Point2d p, Vector2d d, double t) {
        return new Point2d(p.x + d.x * t, p.y + d.y * t);
    }

    /** The point snapped to the nearest multiple of step in each coordinate. */
    public static Point2d round(Point2d p, double step) {
        if (step <= 0)
            return new Point2d(p);
        return new Point2d(Math.round(p.x / step) * step, Math.round(p.y / step) * step);
    }
}
