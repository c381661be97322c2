/* Stand-in for the vendor's thunderheadeng.geometry library (not available): Catmull-Rom spline curve through points. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Passes through every point; t in [0,1] runs over the whole path (segments of equal parameter length). */
public class CatmullRomSpline extends APrimitive implements ICurve {
    private static final long serialVersionUID = 1L;
    private static final int SAMPLES_PER_SEG = 16;

    /** Knot parameterization: exponent alpha of the chord length. */
    public enum Type {
        UNIFORM(0), CENTRIPETAL(0.5), CHORDAL(1);

        public final double alpha;

        Type(double alpha) {
            this.alpha = alpha;
        }
    }

    public final Point3d[] points;
    public final boolean loop;
    public final Type type;

    public CatmullRomSpline(List<Point3d> points, boolean loop, Type type) {
        this(points.toArray(new Point3d[points.size()]), loop, type);
    }

    public CatmullRomSpline(Point3d[] points, boolean loop, Type type) {
        this.points = points;
        this.loop = loop;
        this.type = type == null ? Type.CENTRIPETAL : type;
    }

    @Override
    protected int primFlag() {
        return 2;
    }

    public int getNumSegments() {
        int n = points.length;
        return n < 2 ? 0 : loop ? n : n - 1;
    }

    private Point3d pt(int i) {
        int n = points.length;
        if (loop)
            return points[((i % n) + n) % n];
        if (i < 0)
            return Util3D.sub(points[0], Util3D.vector(points[0], points[1]));
        if (i >= n)
            return Util3D.add(points[n - 1], Util3D.vector(points[n - 2], points[n - 1]));
        return points[i];
    }

    @Override
    public Point3d evaluate(double t) {
        int ns = getNumSegments();
        if (ns == 0)
            return points.length == 0 ? new Point3d() : new Point3d(points[0]);
        double s = Math.max(0, Math.min(1, t)) * ns;
        int seg = Math.min(ns - 1, (int) Math.floor(s));
        return segPoint(seg, s - seg);
    }

    /** Barry-Goldman evaluation of segment seg at local u in [0,1]. */
    private Point3d segPoint(int seg, double u) {
        Point3d p0 = pt(seg - 1), p1 = pt(seg), p2 = pt(seg + 1), p3 = pt(seg + 2);
        double a = type.alpha;
        double t0 = 0;
        double t1 = t0 + knot(p0, p1, a);
        double t2 = t1 + knot(p1, p2, a);
        double t3 = t2 + knot(p2, p3, a);
        double t = t1 + (t2 - t1) * u;
        Point3d a1 = lerp(p0, p1, t0, t1, t), a2 = lerp(p1, p2, t1, t2, t), a3 = lerp(p2, p3, t2, t3, t);
        Point3d b1 = lerp(a1, a2, t0, t2, t), b2 = lerp(a2, a3, t1, t3, t);
        return lerp(b1, b2, t1, t2, t);
    }

    private static double knot(Point3d a, Point3d b, double alpha) {
        double d = Math.pow(a.distance(b), alpha);
        return d < 1e-9 ? 1e-9 : d;
    }

    private static Point3d lerp(Point3d a, Point3d b, double ta, double tb, double t) {
        double f = (t - ta) / (tb - ta);
        return Util3D.linesegPoint(a, b, f);
    }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize) {
        double h = 1e-4 / Math.max(1, getNumSegments());
        double a = Math.max(0, t - h), b = Math.min(1, t + h);
        Vector3d v = Util3D.vector(evaluate(a), evaluate(b));
        if (b > a)
            v.scale(1 / (b - a));
        if (orient == Orient.NEGATIVE)
            v.negate();
        return normalize ? Util3D.normalize(v) : v;
    }

    /** Sample points along the whole curve. */
    public Point3d[] sample() {
        int ns = getNumSegments();
        List<Point3d> out = new ArrayList<>();
        if (ns == 0) {
            for (Point3d p : points)
                out.add(p);
        } else {
            for (int s = 0; s < ns; ++s)
                for (int i = 0; i < SAMPLES_PER_SEG; ++i)
                    out.add(segPoint(s, (double) i / SAMPLES_PER_SEG));
            out.add(segPoint(ns - 1, 1));
        }
        return out.toArray(new Point3d[out.size()]);
    }

    @Override
    public Mesh getSegments(double tol) {
        Point3d[] p = sample();
        int[] ind = new int[Math.max(0, p.length - 1) * 2];
        for (int i = 0; i + 1 < p.length; ++i) {
            ind[2 * i] = i;
            ind[2 * i + 1] = i + 1;
        }
        return new Mesh(p, ind, Mesh.POLYTYPE_LINESEGS);
    }

    @Override
    public Point3d project(Point3d p, double eps) {
        Point3d[] s = sample();
        Point3d best = s.length > 0 ? s[0] : null;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i + 1 < s.length; ++i) {
            Point3d q = thunderheadeng.geometry.Inter3D.nearestPointOnLineSeg(s[i], s[i + 1], p);
            double d = q.distanceSquared(p);
            if (d < bd) {
                bd = d;
                best = q;
            }
        }
        return best;
    }

    private PolyLine toPolyLine() {
        return new PolyLine(sample());
    }

    @Override
    public AABox getBoundingBox(AABox accum) {
        return toPolyLine().getBoundingBox(accum);
    }

    @Override
    public CatmullRomSpline transform(Matrix4d m) {
        Point3d[] p = new Point3d[points.length];
        for (int i = 0; i < p.length; ++i)
            p[i] = Util3D.xform(m, points[i]);
        return new CatmullRomSpline(p, loop, type);
    }

    @Override
    public CatmullRomSpline optimize(IPointOptimizer opt) {
        Point3d[] p = new Point3d[points.length];
        for (int i = 0; i < p.length; ++i)
            p[i] = opt.getExisting(points[i]);
        return new CatmullRomSpline(p, loop, type);
    }

    @Override
    public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull) {
        return toPolyLine().intersectsBox(id, filter, hull);
    }

    @Override
    public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d start, Point3d end, Vector3d dir,
            ITest<AABox> vol) {
        toPolyLine().pickPoints(c, filter, id, start, end, dir, vol);
    }
}
