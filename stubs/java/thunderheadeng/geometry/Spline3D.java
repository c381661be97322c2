/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 3D Bezier curves (legacy model data). */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A Bezier curve through its control points; the nested classes fix the degree. */
public abstract class Spline3D implements IParametric3D {
    private static final long serialVersionUID = 1L;

    public Point3d[] ctrl;

    protected Spline3D(Point3d... ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public Point3d get(double t) {
        Point3d[] p = new Point3d[ctrl.length];
        for (int i = 0; i < p.length; ++i)
            p[i] = new Point3d(ctrl[i]);
        for (int k = p.length - 1; k > 0; --k)
            for (int i = 0; i < k; ++i)
                p[i].interpolate(p[i], p[i + 1], t);
        return p[0];
    }

    @Override
    public Vector3d getTangent(double t) {
        int n = ctrl.length - 1;
        Point3d[] p = new Point3d[n];
        for (int i = 0; i < n; ++i) {
            p[i] = new Point3d(ctrl[i + 1]);
            p[i].sub(ctrl[i]);
            p[i].scale(n);
        }
        for (int k = n - 1; k > 0; --k)
            for (int i = 0; i < k; ++i)
                p[i].interpolate(p[i], p[i + 1], t);
        return new Vector3d(p[0]);
    }

    @Override
    public boolean isLinear() {
        return false;
    }

    @Override
    public double length() {
        double l = 0;
        Point3d prev = get(0);
        for (int i = 1; i <= 64; ++i) {
            Point3d p = get(i / 64.0);
            l += prev.distance(p);
            prev = p;
        }
        return l;
    }

    protected abstract Spline3D make(Point3d[] pts);

    @Override
    public Spline3D reverse() {
        Point3d[] r = new Point3d[ctrl.length];
        for (int i = 0; i < r.length; ++i)
            r[i] = new Point3d(ctrl[ctrl.length - 1 - i]);
        return make(r);
    }

    @Override
    public Spline3D transform(Matrix4d m) {
        Point3d[] r = new Point3d[ctrl.length];
        for (int i = 0; i < r.length; ++i)
            r[i] = Util3D.xform(m, ctrl[i]);
        return make(r);
    }

    @Override
    public IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal) {
        Point2d[] p = new Point2d[ctrl.length];
        for (int i = 0; i < p.length; ++i)
            p[i] = Util3D.xform2d(worldToLocal, ctrl[i]);
        return p.length == 4 ? new Spline2D.Cubic(p[0], p[1], p[2], p[3]) : new Spline2D.Quadratic(p[0], p[1], p[2]);
    }

    public static class Cubic extends Spline3D {
        private static final long serialVersionUID = 1L;

        public Cubic(Point3d p0, Point3d p1, Point3d p2, Point3d p3) {
            super(p0, p1, p2, p3);
        }

        @Override
        protected Spline3D make(Point3d[] p) {
            return new Cubic(p[0], p[1], p[2], p[3]);
        }
    }

    public static class Quadratic extends Spline3D {
        private static final long serialVersionUID = 1L;

        public Quadratic(Point3d p0, Point3d p1, Point3d p2) {
            super(p0, p1, p2);
        }

        @Override
        protected Spline3D make(Point3d[] p) {
            return new Quadratic(p[0], p[1], p[2]);
        }
    }
}
