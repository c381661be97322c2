/* Stand-in for the vendor's thunderheadeng.geometry library (not available): convex volume given as an intersection of half-spaces. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Points with plane.dot(p) <= 0 for every plane are inside (normals point out). No planes: everything is inside. */
public class ConvexHull implements ITest<AABox> {
    private static final double EPS = 1e-9;

    /** A hull that contains nothing. */
    public static final ConvexHull ACCEPT_NONE = new ConvexHull(new Plane3d[] { new Plane3d(0, 0, 0, 1) });

    private final Plane3d[] d_planes;

    public ConvexHull(Plane3d[] planes) {
        d_planes = planes.clone();
    }

    public ConvexHull(List<Plane3d> planes) {
        d_planes = planes.toArray(new Plane3d[planes.size()]);
    }

    public Plane3d[] getPlanes() {
        return d_planes.clone();
    }

    public boolean acceptsAll() {
        return d_planes.length == 0;
    }

    public boolean contains(Point3d p) {
        for (Plane3d pl : d_planes)
            if (pl.dot(p) > EPS)
                return false;
        return true;
    }

    public boolean containsAtLeastPart(AABox box) {
        return test(box) != Containment.OUTSIDE;
    }

    @Override
    public Containment test(AABox box) {
        if (box == null || !box.isValid())
            return Containment.OUTSIDE;
        boolean inside = true;
        for (Plane3d pl : d_planes) {
            double nx = pl.x >= 0 ? box.getMinX() : box.getMaxX(), px = pl.x >= 0 ? box.getMaxX() : box.getMinX();
            double ny = pl.y >= 0 ? box.getMinY() : box.getMaxY(), py = pl.y >= 0 ? box.getMaxY() : box.getMinY();
            double nz = pl.z >= 0 ? box.getMinZ() : box.getMaxZ(), pz = pl.z >= 0 ? box.getMaxZ() : box.getMinZ();
            double lo = pl.x * nx + pl.y * ny + pl.z * nz + pl.w;
            double hi = pl.x * px + pl.y * py + pl.z * pz + pl.w;
            if (lo > EPS)
                return Containment.OUTSIDE;
            if (hi > EPS)
                inside = false;
        }
        return inside ? Containment.INSIDE : Containment.INTERSECTS;
    }

    /** True if some part of the segment lies in the hull. */
    public boolean intersectsSeg(Point3d a, Point3d b) {
        double t0 = 0, t1 = 1;
        for (Plane3d pl : d_planes) {
            double da = pl.dot(a), db = pl.dot(b);
            if (da > EPS && db > EPS)
                return false;
            if (da > EPS || db > EPS) {
                double t = da / (da - db);
                if (da > EPS)
                    t0 = Math.max(t0, t);
                else
                    t1 = Math.min(t1, t);
                if (t0 > t1 + EPS)
                    return false;
            }
        }
        return true;
    }

    /** True if some part of the planar polygon lies in the hull (polygon clipped by each plane in turn). */
    public boolean intersectsPoly(Point3d[] poly) {
        List<Point3d> cur = new ArrayList<>(List.of(poly));
        for (Plane3d pl : d_planes) {
            List<Point3d> next = new ArrayList<>();
            int n = cur.size();
            for (int i = 0; i < n; ++i) {
                Point3d a = cur.get(i), b = cur.get((i + 1) % n);
                double da = pl.dot(a), db = pl.dot(b);
                if (da <= EPS)
                    next.add(a);
                if ((da <= EPS) != (db <= EPS) && da != db)
                    next.add(Util3D.linesegPoint(a, b, da / (da - db)));
            }
            if (next.isEmpty())
                return false;
            cur = next;
        }
        return !cur.isEmpty();
    }
}
