/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 2D intersection and proximity routines. */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public final class Inter2D {
    private Inter2D() {}

    /** Parameters {s, t} with p + s*d == q + t*e, or null when the lines are parallel. */
    public static double[] isectLineLine(Point2d p, Vector2d d, Point2d q, Vector2d e, double eps) {
        double den = d.x * e.y - d.y * e.x;
        if (Math.abs(den) <= eps * Math.max(1e-300, d.length() * e.length()) || den == 0)
            return null;
        double wx = q.x - p.x, wy = q.y - p.y;
        return new double[] { (wx * e.y - wy * e.x) / den, (wx * d.y - wy * d.x) / den };
    }

    public static double nearestTOnLine(Point2d a, Vector2d d, Point2d p) {
        return nearestTOnLine(a.x, a.y, d.x, d.y, p.x, p.y);
    }

    public static double nearestTOnLine(double ax, double ay, double dx, double dy, double px, double py) {
        double l2 = dx * dx + dy * dy;
        return l2 == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / l2;
    }

    public static double distSqToNearestPtOnLine(double ax, double ay, double dx, double dy, double px, double py) {
        double t = nearestTOnLine(ax, ay, dx, dy, px, py);
        double x = ax + dx * t - px, y = ay + dy * t - py;
        return x * x + y * y;
    }

    /** Point in simple polygon; points within eps of the boundary count as inside. */
    public static boolean pointInSimplePoly(double eps, Point2d p, Point2d[] poly) {
        int n = poly.length;
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Point2d a = poly[j], b = poly[i];
            double dx = b.x - a.x, dy = b.y - a.y;
            double t = Math.max(0, Math.min(1, nearestTOnLine(a.x, a.y, dx, dy, p.x, p.y)));
            double ex = a.x + dx * t - p.x, ey = a.y + dy * t - p.y;
            if (ex * ex + ey * ey <= eps * eps)
                return true;
            if ((b.y > p.y) != (a.y > p.y) && p.x < (a.x - b.x) * (p.y - b.y) / (a.y - b.y) + b.x)
                in = !in;
        }
        return in;
    }
}
