/* Stand-in for the vendor's thunderheadeng.geometry library (not available): part [t0,t1] of another 3D curve (legacy model data). */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class TrimmedCurve3D implements IParametric3D {
    private static final long serialVersionUID = 1L;

    public IParametric3D curve;
    public double t0, t1;

    public TrimmedCurve3D(IParametric3D curve, double t0, double t1) {
        this.curve = curve;
        this.t0 = t0;
        this.t1 = t1;
    }

    private double map(double t) {
        return t0 + (t1 - t0) * t;
    }

    @Override
    public Point3d get(double t) {
        return curve.get(map(t));
    }

    @Override
    public Vector3d getTangent(double t) {
        Vector3d v = curve.getTangent(map(t));
        v.scale(t1 - t0);
        return v;
    }

    @Override
    public boolean isLinear() {
        return curve.isLinear();
    }

    @Override
    public double length() {
        if (curve.isLinear())
            return get(0).distance(get(1));
        double l = 0;
        Point3d prev = get(0);
        for (int i = 1; i <= 64; ++i) {
            Point3d p = get(i / 64.0);
            l += prev.distance(p);
            prev = p;
        }
        return l;
    }

    @Override
    public TrimmedCurve3D reverse() {
        return new TrimmedCurve3D(curve, t1, t0);
    }

    @Override
    public TrimmedCurve3D transform(Matrix4d m) {
        return new TrimmedCurve3D(curve.transform(m), t0, t1);
    }

    @Override
    public IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal) {
        final IParametric2D c = curve.projectToPlane(plane, worldToLocal);
        final double a = t0, b = t1;
        return new AParametric2D() {
            private static final long serialVersionUID = 1L;

            @Override
            public Point2d get(double t) {
                return c.get(a + (b - a) * t);
            }

            @Override
            public Vector2d getTangent(double t) {
                Vector2d v = c.getTangent(a + (b - a) * t);
                v.scale(b - a);
                return v;
            }
        };
    }
}
