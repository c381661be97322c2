/* Stand-in for the vendor's thunderheadeng.geometry library (not available): matrix builders and scalar range helpers. */
package thunderheadeng.geometry;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class Util {
    private Util() {}

    public static Matrix4d translateMat(double x, double y, double z) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m03 = x;
        m.m13 = y;
        m.m23 = z;
        return m;
    }

    public static Matrix4d scaleMat(double x, double y, double z) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m00 = x;
        m.m11 = y;
        m.m22 = z;
        return m;
    }

    /** Rotation by angle (radians) about the axis through the origin. */
    public static Matrix4d rotMat(double ax, double ay, double az, double angle) {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        double len = Math.sqrt(ax * ax + ay * ay + az * az);
        if (len > 0)
            m.set(new AxisAngle4d(ax / len, ay / len, az / len, angle));
        return m;
    }

    /** Reflection in the plane a*x + b*y + c*z + d = 0. */
    public static Matrix4d mirrorMat(double a, double b, double c, double d) {
        double l2 = a * a + b * b + c * c;
        double k = 2 / l2;
        return new Matrix4d(
                1 - k * a * a, -k * a * b, -k * a * c, -k * a * d,
                -k * b * a, 1 - k * b * b, -k * b * c, -k * b * d,
                -k * c * a, -k * c * b, 1 - k * c * c, -k * c * d,
                0, 0, 0, 1);
    }

    /** Frame whose local z axis is the plane normal and whose origin is the plane point nearest the world origin. */
    public static Matrix4d getLocalToWorldXform(Plane3d plane) {
        Vector3d n = plane.getNormal();
        n.normalize();
        Vector3d u;
        if (Math.abs(n.z) > 0.9) {
            // local x is world x projected onto the plane
            u = new Vector3d(1 - n.x * n.x, -n.x * n.y, -n.x * n.z);
        } else {
            // local x horizontal
            u = new Vector3d();
            u.cross(new Vector3d(0, 0, 1), n);
        }
        u.normalize();
        Vector3d v = new Vector3d();
        v.cross(n, u);
        Point3d o = plane.getPoint();
        return new Matrix4d(u.x, v.x, n.x, o.x, u.y, v.y, n.y, o.y, u.z, v.z, n.z, o.z, 0, 0, 0, 1);
    }

    public static Matrix4d getWorldToLocalXform(Plane3d plane) {
        Matrix4d m = getLocalToWorldXform(plane);
        m.invert();
        return m;
    }

    /** The local xy plane of the frame, in world coordinates. */
    public static Plane3d getPlane(Matrix4d localToWorld) {
        Point3d o = new Point3d(0, 0, 0);
        localToWorld.transform(o);
        Vector3d a = new Vector3d(1, 0, 0), b = new Vector3d(0, 1, 0);
        localToWorld.transform(a);
        localToWorld.transform(b);
        Vector3d n = new Vector3d();
        n.cross(a, b);
        return new Plane3d(n, o);
    }

    public static double clampT(double t, double lo, double hi) {
        return t < lo ? lo : (t > hi ? hi : t);
    }

    /** t clamped to [lo,hi] when it lies within eps of the range, NaN otherwise. */
    public static double clampTIfValid(double t, double lo, double hi, double eps) {
        if (Double.isNaN(t) || t < lo - eps || t > hi + eps)
            return Double.NaN;
        return clampT(t, lo, hi);
    }

    /** Clamps every value in place; false when any lies outside [lo-eps, hi+eps]. */
    public static boolean clampTIfValid(double[] ts, double lo, double hi, double eps) {
        if (ts == null)
            return false;
        for (int i = 0; i < ts.length; ++i) {
            double t = clampTIfValid(ts[i], lo, hi, eps);
            if (Double.isNaN(t))
                return false;
            ts[i] = t;
        }
        return true;
    }

    /** Sorts a pair of values into ascending order (in place) and returns it. */
    public static double[] rectify(double[] ts) {
        if (ts.length >= 2 && ts[0] > ts[1]) {
            double t = ts[0];
            ts[0] = ts[1];
            ts[1] = t;
        }
        return ts;
    }

    public static boolean checkRange(double min, double max, double v, double eps) {
        return v >= min - eps && v <= max + eps;
    }

    public static double feetToMeters(double ft) {
        return ft * 0.3048;
    }

    public static double inchesToMeters(double in) {
        return in * 0.0254;
    }
}
