/* Stand-in for the vendor's thunderheadeng.geometry library (not available): elementary 3D point/vector helpers. */
package thunderheadeng.geometry;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class Util3D {
    private Util3D() {}

    /** b - a. */
    public static Vector3d vector(Point3d a, Point3d b) {
        return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
    }

    /** Normalized b - a. */
    public static Vector3d vectorN(Point3d a, Point3d b) {
        Vector3d v = vector(a, b);
        double len = v.length();
        if (len > 0)
            v.scale(1 / len);
        return v;
    }

    public static Point3d add(Point3d p, Vector3d v) {
        return new Point3d(p.x + v.x, p.y + v.y, p.z + v.z);
    }

    public static Vector3d add(Vector3d a, Vector3d b) {
        return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static Point3d sub(Point3d p, Vector3d v) {
        return new Point3d(p.x - v.x, p.y - v.y, p.z - v.z);
    }

    public static Vector3d sub(Vector3d a, Vector3d b) {
        return new Vector3d(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public static Vector3d scale(Vector3d v, double s) {
        return new Vector3d(v.x * s, v.y * s, v.z * s);
    }

    public static Vector3d cross(Vector3d a, Vector3d b) {
        Vector3d v = new Vector3d();
        v.cross(a, b);
        return v;
    }

    /** Normalized copy (the zero vector stays zero). */
    public static Vector3d normalize(Vector3d v) {
        Vector3d n = new Vector3d(v);
        double len = n.length();
        if (len > 0)
            n.scale(1 / len);
        return n;
    }

    public static Point3d getMidPoint(Point3d a, Point3d b) {
        return new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    public static Point3d linePoint(Point3d orig, Vector3d dir, double t) {
        return new Point3d(orig.x + dir.x * t, orig.y + dir.y * t, orig.z + dir.z * t);
    }

    public static Point3d linesegPoint(Point3d a, Point3d b, double t) {
        return new Point3d(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    /** Parameter of the projection of p onto the line orig + t*dir. */
    public static double tOnLine(Point3d orig, Vector3d dir, Point3d p) {
        double l2 = dir.lengthSquared();
        if (l2 == 0)
            return 0;
        return ((p.x - orig.x) * dir.x + (p.y - orig.y) * dir.y + (p.z - orig.z) * dir.z) / l2;
    }

    public static double tOnLineSeg(Point3d a, Point3d b, Point3d p) {
        return tOnLine(a, vector(a, b), p);
    }

    public static Point3d xform(Matrix4d m, Point3d p) {
        Point3d r = new Point3d(p);
        m.transform(r);
        return r;
    }

    public static Vector3d xform(Matrix4d m, Vector3d v) {
        Vector3d r = new Vector3d(v);
        m.transform(r);
        return r;
    }

    public static Point2d xform2d(Matrix4d m, Point3d p) {
        Point3d r = xform(m, p);
        return new Point2d(r.x, r.y);
    }

    public static Point3d round(Point3d p, int digits) {
        double f = Math.pow(10, digits);
        return new Point3d(Math.round(p.x * f) / f, Math.round(p.y * f) / f, Math.round(p.z * f) / f);
    }

    /** Angle in [0, 2*PI) that turns a onto b counter-clockwise about ref. */
    public static double angle(Vector3d a, Vector3d b, Vector3d ref) {
        Vector3d c = cross(a, b);
        double ang = Math.atan2(c.length(), a.dot(b));
        if (c.dot(ref) < 0)
            ang = 2 * Math.PI - ang;
        if (ang >= 2 * Math.PI)
            ang -= 2 * Math.PI;
        return ang;
    }

    /** Angle between two lines (direction ignored), in [0, PI/2]. */
    public static double lineAngle(Vector3d a, Vector3d b) {
        double ang = a.angle(b);
        if (Double.isNaN(ang))
            return 0;
        return ang > Math.PI / 2 ? Math.PI - ang : ang;
    }

    /** Angle between a vector and a plane, in [0, PI/2]. */
    public static double angleWithPlane(Plane3d plane, Vector3d v, double eps) {
        double len = v.length();
        if (len <= eps)
            return 0;
        double s = Math.abs(plane.getNormal().dot(v)) / (len * plane.getNormal().length());
        return Math.asin(Math.min(1, s));
    }

    /** Index (0,1,2) of the axis closest to the vector's direction. */
    public static int getClosestAxis(Vector3d v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az)
            return 0;
        return ay >= az ? 1 : 2;
    }

    public static boolean areCoplanar(double eps, Point3d... pts) {
        if (pts.length <= 3)
            return true;
        Plane3d p = new Plane3d(pts);
        if (p.getNormal().lengthSquared() == 0)
            return true;
        for (Point3d pt : pts)
            if (Math.abs(p.dot(pt)) > eps)
                return false;
        return true;
    }

    /** Convexity of a planar polygon (collinear vertices allowed). */
    public static boolean isConvex(double eps, Point3d... pts) {
        int n = pts.length;
        if (n < 4)
            return true;
        Vector3d normal = new Plane3d(pts).getNormal();
        for (int i = 0; i < n; ++i) {
            Vector3d e1 = vector(pts[i], pts[(i + 1) % n]);
            Vector3d e2 = vector(pts[(i + 1) % n], pts[(i + 2) % n]);
            if (cross(e1, e2).dot(normal) < -eps)
                return false;
        }
        return true;
    }

    /** True if the vector lies in the plane (within eps of the sine of the angle). */
    public static boolean areParallel(Plane3d plane, Vector3d v, double eps) {
        double len = v.length();
        return len == 0 || Math.abs(plane.getNormal().dot(v)) / len <= eps;
    }

    /** True if the vectors are parallel or anti-parallel. */
    public static boolean testParallel(Vector3d a, Vector3d b, double eps) {
        double la = a.length(), lb = b.length();
        if (la == 0 || lb == 0)
            return true;
        return cross(a, b).length() / (la * lb) <= eps;
    }

    /** True if the vectors point the same way. */
    public static boolean testSameDir(Vector3d a, Vector3d b, double eps) {
        return testParallel(a, b, eps) && a.dot(b) > 0;
    }

    /** True if the two lines are the same line. */
    public static boolean testAligned(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2, double angEps, double distEps) {
        if (!testParallel(d1, d2, angEps))
            return false;
        Point3d q = linePoint(p1, d1, tOnLine(p1, d1, p2));
        return q.distance(p2) <= distEps;
    }

    public static Vector3d simplePolygonNormal(List<Point3d> pts) {
        Vector3d n = new Vector3d();
        int num = pts.size();
        for (int i = 0; i < num; ++i) {
            Point3d a = pts.get(i), b = pts.get((i + 1) % num);
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        if (n.lengthSquared() > 0)
            n.normalize();
        return n;
    }

    /** Area of a simple planar polygon (always positive). */
    public static double simplePolygonArea(List<Point3d> pts) {
        Vector3d n = new Vector3d();
        int num = pts.size();
        for (int i = 0; i < num; ++i) {
            Point3d a = pts.get(i), b = pts.get((i + 1) % num);
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
        }
        return n.length() / 2;
    }

    public static Plane3d simplePolygonPlane(List<Point3d> pts) {
        return new Plane3d(pts.toArray(new Point3d[pts.size()]));
    }
}
