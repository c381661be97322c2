/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 2D line segment curve. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public class LineSeg2D extends AParametric2D implements Cloneable {
    private static final long serialVersionUID = 1L;

    public Point2d p1, p2;

    public LineSeg2D(Point2d p1, Point2d p2) {
        this.p1 = new Point2d(p1);
        this.p2 = new Point2d(p2);
    }

    @Override
    public Point2d get(double t) {
        return new Point2d(p1.x + (p2.x - p1.x) * t, p1.y + (p2.y - p1.y) * t);
    }

    @Override
    public Vector2d getTangent(double t) {
        return new Vector2d(p2.x - p1.x, p2.y - p1.y);
    }

    public double length() {
        return p1.distance(p2);
    }

    @Override
    public List<double[]> getLineIsects(Point2d orig, Vector2d dir, double eps) {
        List<double[]> out = new ArrayList<>();
        double[] st = segLine(p1, p2, orig, dir, eps);
        if (st != null)
            out.add(st);
        return out;
    }

    /** {t on segment ab, s on line}, or null if the line misses the segment or is parallel to it. */
    static double[] segLine(Point2d a, Point2d b, Point2d orig, Vector2d dir, double eps) {
        double ex = b.x - a.x, ey = b.y - a.y;
        double den = ex * dir.y - ey * dir.x;
        if (den == 0)
            return null;
        double wx = orig.x - a.x, wy = orig.y - a.y;
        double t = (wx * dir.y - wy * dir.x) / den;
        double s = (wx * ey - wy * ex) / den;
        if (t < -eps || t > 1 + eps)
            return null;
        return new double[] { Math.max(0, Math.min(1, t)), s };
    }

    @Override
    public LineSeg2D clone() {
        return new LineSeg2D(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LineSeg2D && ((LineSeg2D) o).p1.equals(p1) && ((LineSeg2D) o).p2.equals(p2);
    }

    @Override
    public int hashCode() {
        return p1.hashCode() * 31 + p2.hashCode();
    }
}
