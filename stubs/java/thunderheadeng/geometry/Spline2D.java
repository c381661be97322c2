/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 2D Bezier curves (legacy model data). */
package thunderheadeng.geometry;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

/** A Bezier curve through its control points; the nested classes fix the degree. */
public abstract class Spline2D extends AParametric2D {
    private static final long serialVersionUID = 1L;

    public Point2d[] ctrl;

    protected Spline2D(Point2d... ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public Point2d get(double t) {
        Point2d[] p = new Point2d[ctrl.length];
        for (int i = 0; i < p.length; ++i)
            p[i] = new Point2d(ctrl[i]);
        for (int k = p.length - 1; k > 0; --k)
            for (int i = 0; i < k; ++i)
                p[i].interpolate(p[i], p[i + 1], t);
        return p[0];
    }

    @Override
    public Vector2d getTangent(double t) {
        int n = ctrl.length - 1;
        Point2d[] p = new Point2d[n];
        for (int i = 0; i < n; ++i)
            p[i] = new Point2d(n * (ctrl[i + 1].x - ctrl[i].x), n * (ctrl[i + 1].y - ctrl[i].y));
        for (int k = n - 1; k > 0; --k)
            for (int i = 0; i < k; ++i)
                p[i].interpolate(p[i], p[i + 1], t);
        return new Vector2d(p[0].x, p[0].y);
    }

    public static class Cubic extends Spline2D {
        private static final long serialVersionUID = 1L;

        public Cubic(Point2d p0, Point2d p1, Point2d p2, Point2d p3) {
            super(p0, p1, p2, p3);
        }
    }

    public static class Quadratic extends Spline2D {
        private static final long serialVersionUID = 1L;

        public Quadratic(Point2d p0, Point2d p1, Point2d p2) {
            super(p0, p1, p2);
        }
    }
}
