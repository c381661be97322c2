/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 3D intersection and proximity routines. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;

public final class Inter3D {
    private Inter3D() {}

    /** Parameter t where orig + t*dir meets the plane, NaN when parallel. */
    public static double linePlaneIntersectionT(Point3d orig, Vector3d dir, Plane3d pl, double eps) {
        double den = pl.x * dir.x + pl.y * dir.y + pl.z * dir.z;
        if (Math.abs(den) <= eps * Math.max(1e-300, dir.length()) || den == 0)
            return Double.NaN;
        return -pl.dot(orig) / den;
    }

    public static Point3d linePlaneIntersection(Point3d orig, Vector3d dir, Plane3d pl, double eps) {
        double t = linePlaneIntersectionT(orig, dir, pl, eps);
        return Double.isNaN(t) ? null : Util3D.linePoint(orig, dir, t);
    }

    public static boolean linePlaneIntersection(Point3d out, Point3d orig, Vector3d dir, Plane3d pl, double eps) {
        Point3d p = linePlaneIntersection(orig, dir, pl, eps);
        if (p == null)
            return false;
        out.set(p);
        return true;
    }

    /** Intersection for t >= 0 only; null when missed. */
    public static Point3d rayPlaneIntersection(Point3d orig, Vector3d dir, Plane3d pl, double eps) {
        double t = linePlaneIntersectionT(orig, dir, pl, eps);
        return Double.isNaN(t) || t < -eps ? null : Util3D.linePoint(orig, dir, t);
    }

    public static Point3d lineSegPlaneIntersection(Point3d a, Point3d b, Plane3d pl, double eps) {
        Vector3d dir = Util3D.vector(a, b);
        double t = linePlaneIntersectionT(a, dir, pl, eps);
        if (Double.isNaN(t))
            return null;
        t = Util.clampTIfValid(t, 0, 1, eps);
        return Double.isNaN(t) ? null : Util3D.linePoint(a, dir, t);
    }

    private static boolean axisPlane(Point3d out, Point3d orig, Vector3d dir, int axis, double v, double eps) {
        double o = axis == 0 ? orig.x : axis == 1 ? orig.y : orig.z;
        double d = axis == 0 ? dir.x : axis == 1 ? dir.y : dir.z;
        if (Math.abs(d) <= eps || d == 0)
            return false;
        Point3d p = Util3D.linePoint(orig, dir, (v - o) / d);
        if (axis == 0) p.x = v; else if (axis == 1) p.y = v; else p.z = v;
        out.set(p);
        return true;
    }

    public static boolean lineXPlaneIntersection(Point3d out, Point3d orig, Vector3d dir, double x, double eps) {
        return axisPlane(out, orig, dir, 0, x, eps);
    }

    public static boolean lineYPlaneIntersection(Point3d out, Point3d orig, Vector3d dir, double y, double eps) {
        return axisPlane(out, orig, dir, 1, y, eps);
    }

    public static boolean lineZPlaneIntersection(Point3d out, Point3d orig, Vector3d dir, double z, double eps) {
        return axisPlane(out, orig, dir, 2, z, eps);
    }

    /**
     * Parameters {s, t} of the crossing of segments ab and cd (each within [0,1]), or null when they do not meet
     * within eps or are parallel.
     */
    public static double[] lineSegLineSegIntersection(Point3d a, Point3d b, Point3d c, Point3d d, double eps) {
        Vector3d d1 = Util3D.vector(a, b), d2 = Util3D.vector(c, d);
        double[] st = closestParams(a, d1, c, d2);
        if (st == null)
            return null;
        double l1 = d1.length(), l2 = d2.length();
        double e1 = l1 > 0 ? eps / l1 : eps, e2 = l2 > 0 ? eps / l2 : eps;
        if (st[0] < -e1 || st[0] > 1 + e1 || st[1] < -e2 || st[1] > 1 + e2)
            return null;
        st[0] = Util.clampT(st[0], 0, 1);
        st[1] = Util.clampT(st[1], 0, 1);
        if (Util3D.linePoint(a, d1, st[0]).distance(Util3D.linePoint(c, d2, st[1])) > eps)
            return null;
        return st;
    }

    /** Parameters of the mutually closest points of two lines, null when parallel. */
    private static double[] closestParams(Point3d p1, Vector3d d1, Point3d p2, Vector3d d2) {
        Vector3d r = Util3D.vector(p2, p1);
        double a = d1.dot(d1), e = d2.dot(d2), b = d1.dot(d2), c = d1.dot(r), f = d2.dot(r);
        double den = a * e - b * b;
        if (a == 0 || e == 0 || Math.abs(den) <= 1e-14 * a * e)
            return null;
        double s = (b * f - c * e) / den;
        double t = (a * f - b * c) / den;
        return new double[] { s, t };
    }

    /**
     * Range {t0, t1} (ascending, parameters on ab) where the collinear segments ab and cd overlap, or null when they
     * are not collinear within distEps or do not overlap.
     */
    public static double[] lineSegLineSegOverlap(Point3d a, Point3d b, Point3d c, Point3d d, double distEps, double angEps) {
        Vector3d ab = Util3D.vector(a, b);
        double len = ab.length();
        if (len == 0)
            return null;
        double tol = Math.max(distEps, 1e-12);
        if (distSqToNearestPtOnLine(a, ab, c) > tol * tol || distSqToNearestPtOnLine(a, ab, d) > tol * tol)
            return null;
        double tc = Util3D.tOnLine(a, ab, c), td = Util3D.tOnLine(a, ab, d);
        double lo = Math.max(0, Math.min(tc, td)), hi = Math.min(1, Math.max(tc, td));
        double te = distEps / len;
        if (lo > hi + te)
            return null;
        if (lo > hi)
            lo = hi = (lo + hi) / 2;
        return new double[] { lo, hi };
    }

    public static double[] lineSeglineSegOverlap(Point3d a, Point3d b, Point3d c, Point3d d, double distEps, double angEps) {
        return lineSegLineSegOverlap(a, b, c, d, distEps, angEps);
    }

    /** Intersection parameters of two coplanar lines; false when parallel. */
    public static boolean copLineLine(Point3d p0, Vector3d d0, Point3d p1, Vector3d d1, double[] outParams, double eps) {
        if (Util3D.testParallel(d0, d1, eps))
            return false;
        double[] st = closestParams(p0, d0, p1, d1);
        if (st == null)
            return false;
        outParams[0] = st[0];
        outParams[1] = st[1];
        return true;
    }

    public static boolean lineLineSegProximity(Point3d outOnLine, Point3d outOnSeg, Point3d lineOrig, Vector3d lineDir,
            Point3d segA, Point3d segB) {
        return lineLineSegProximity(outOnLine, outOnSeg, lineOrig, lineDir, segA, segB, Util3D.vector(segA, segB));
    }

    /** Closest points between a line and a segment; false only for a degenerate line. */
    public static boolean lineLineSegProximity(Point3d outOnLine, Point3d outOnSeg, Point3d lineOrig, Vector3d lineDir,
            Point3d segA, Point3d segB, Vector3d segDir) {
        if (lineDir.lengthSquared() == 0)
            return false;
        double[] st = closestParams(lineOrig, lineDir, segA, segDir);
        double t = st == null ? 0 : Util.clampT(st[1], 0, 1);
        Point3d onSeg = Util3D.linePoint(segA, segDir, t);
        if (outOnSeg != null)
            outOnSeg.set(onSeg);
        if (outOnLine != null)
            outOnLine.set(nearestPointOnLine(lineOrig, lineDir, onSeg));
        return true;
    }

    public static Point3d nearestPointOnLine(Point3d orig, Vector3d dir, Point3d p) {
        return Util3D.linePoint(orig, dir, Util3D.tOnLine(orig, dir, p));
    }

    public static Point3d nearestPointOnLineSeg(Point3d a, Point3d b, Point3d p) {
        return Util3D.linesegPoint(a, b, nearestTOnLineSeg(a, b, p));
    }

    public static double nearestTOnLine(Point3d orig, Vector3d dir, Point3d p) {
        return Util3D.tOnLine(orig, dir, p);
    }

    public static double nearestTOnLineSeg(Point3d a, Point3d b, Point3d p) {
        return Util.clampT(Util3D.tOnLineSeg(a, b, p), 0, 1);
    }

    public static double distSqToNearestPtOnLine(Point3d orig, Vector3d dir, Point3d p) {
        return nearestPointOnLine(orig, dir, p).distanceSquared(p);
    }

    /** Entry and exit parameters of the line through the box (slab method), null when missed. */
    public static double[] lineAABoxIsect(Point3d orig, Vector3d dir, Point3d min, Point3d max, double eps) {
        double t0 = Double.NEGATIVE_INFINITY, t1 = Double.POSITIVE_INFINITY;
        double[] o = { orig.x, orig.y, orig.z }, d = { dir.x, dir.y, dir.z };
        double[] lo = { min.x - eps, min.y - eps, min.z - eps }, hi = { max.x + eps, max.y + eps, max.z + eps };
        for (int i = 0; i < 3; ++i) {
            if (d[i] == 0) {
                if (o[i] < lo[i] || o[i] > hi[i])
                    return null;
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            if (a > b) {
                double t = a;
                a = b;
                b = t;
            }
            t0 = Math.max(t0, a);
            t1 = Math.min(t1, b);
            if (t0 > t1)
                return null;
        }
        return new double[] { t0, t1 };
    }

    /** True if the planar polygon touches the box (separating axis test). */
    public static boolean faceAABoxIsect(double eps, AABox box, Point3d[] poly) {
        if (poly == null || poly.length == 0 || !box.isValid())
            return false;
        AABox pb = new AABox();
        for (Point3d p : poly)
            pb.add(p);
        if (!box.intersects(pb, eps))
            return false;
        for (Point3d p : poly)
            if (box.contains(p, eps))
                return true;
        Point3d c = box.getCenter();
        double[] h = { box.getWidth() / 2 + eps, box.getDepth() / 2 + eps, box.getHeight() / 2 + eps };
        Vector3d[] axes = { new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1) };
        Vector3d n = new Plane3d(poly).getNormal();
        java.util.List<Vector3d> tests = new java.util.ArrayList<>();
        if (n.lengthSquared() > 0)
            tests.add(n);
        for (int i = 0; i < poly.length; ++i) {
            Vector3d e = Util3D.vector(poly[i], poly[(i + 1) % poly.length]);
            for (Vector3d ax : axes) {
                Vector3d t = Util3D.cross(e, ax);
                if (t.lengthSquared() > 1e-20)
                    tests.add(t);
            }
            if (n.lengthSquared() > 0) {
                Vector3d t = Util3D.cross(e, n);
                if (t.lengthSquared() > 1e-20)
                    tests.add(t);
            }
        }
        for (Vector3d ax : tests) {
            double r = h[0] * Math.abs(ax.x) + h[1] * Math.abs(ax.y) + h[2] * Math.abs(ax.z);
            double pc = ax.x * c.x + ax.y * c.y + ax.z * c.z;
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            for (Point3d p : poly) {
                double v = ax.x * p.x + ax.y * p.y + ax.z * p.z;
                lo = Math.min(lo, v);
                hi = Math.max(hi, v);
            }
            if (lo > pc + r || hi < pc - r)
                return false;
        }
        return true;
    }

    public static Containment testSphereAABB(Point3d c, double r, Point3d min, Point3d max) {
        double d2 = 0;
        double[] cc = { c.x, c.y, c.z }, lo = { min.x, min.y, min.z }, hi = { max.x, max.y, max.z };
        for (int i = 0; i < 3; ++i) {
            if (cc[i] < lo[i]) d2 += (lo[i] - cc[i]) * (lo[i] - cc[i]);
            else if (cc[i] > hi[i]) d2 += (cc[i] - hi[i]) * (cc[i] - hi[i]);
        }
        if (d2 > r * r)
            return Containment.OUTSIDE;
        double f2 = 0;
        for (int i = 0; i < 3; ++i) {
            double m = Math.max(Math.abs(cc[i] - lo[i]), Math.abs(cc[i] - hi[i]));
            f2 += m * m;
        }
        return f2 <= r * r ? Containment.INSIDE : Containment.INTERSECTS;
    }

    public static boolean sphereSphereIsect(Point3d c1, double r1, Point3d c2, double r2, double eps) {
        return c1.distance(c2) < r1 + r2 - eps;
    }

    /** Point in a planar polygon given in 3D (boundary counts as inside within eps). */
    public static boolean pointInPoly(double eps, Point3d p, Point3d[] poly) {
        int n = poly.length;
        if (n < 3)
            return false;
        Plane3d pl = new Plane3d(poly);
        if (Math.abs(pl.dot(p)) > eps)
            return false;
        int ax = Util3D.getClosestAxis(pl.getNormal());
        int u = ax == 0 ? 1 : 0, v = ax == 2 ? 1 : 2;
        double px = get(p, u), py = get(p, v);
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = get(poly[i], u), yi = get(poly[i], v), xj = get(poly[j], u), yj = get(poly[j], v);
            if (Util3D.vector(poly[j], poly[i]).lengthSquared() > 0
                    && Math.sqrt(distSqToNearestPtOnLine(poly[j], Util3D.vector(poly[j], poly[i]), p)) <= eps) {
                double t = Util3D.tOnLineSeg(poly[j], poly[i], p);
                if (t >= -eps && t <= 1 + eps)
                    return true;
            }
            if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi)
                in = !in;
        }
        return in;
    }

    private static double get(Point3d p, int i) {
        return i == 0 ? p.x : i == 1 ? p.y : p.z;
    }
}
