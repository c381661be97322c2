/* Stand-in for the vendor's thunderheadeng.geometry library (not available): hexahedron (box or pick frustum) used as a spatial test. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/** Corners 0-3 are one quad (near side), 4-7 the opposite quad in the same order. */
public class Box3d implements ITest<AABox> {
    private static final int[][] FACES = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 1, 2, 6, 5 }, { 2, 3, 7, 6 },
            { 3, 0, 4, 7 } };
    private final Point3d[] d_verts;
    private final ConvexHull d_hull;

    public Box3d(AABox b) {
        this(new Point3d(b.getMinX(), b.getMinY(), b.getMinZ()), new Point3d(b.getMaxX(), b.getMinY(), b.getMinZ()),
                new Point3d(b.getMaxX(), b.getMaxY(), b.getMinZ()), new Point3d(b.getMinX(), b.getMaxY(), b.getMinZ()),
                new Point3d(b.getMinX(), b.getMinY(), b.getMaxZ()), new Point3d(b.getMaxX(), b.getMinY(), b.getMaxZ()),
                new Point3d(b.getMaxX(), b.getMaxY(), b.getMaxZ()), new Point3d(b.getMinX(), b.getMaxY(), b.getMaxZ()));
    }

    public Box3d(Point3d c0, Point3d c1, Point3d c2, Point3d c3, Point3d c4, Point3d c5, Point3d c6, Point3d c7) {
        d_verts = new Point3d[] { new Point3d(c0), new Point3d(c1), new Point3d(c2), new Point3d(c3), new Point3d(c4),
                new Point3d(c5), new Point3d(c6), new Point3d(c7) };
        Point3d centre = new Point3d();
        for (Point3d p : d_verts)
            centre.add(p);
        centre.scale(1.0 / 8);
        Plane3d[] planes = new Plane3d[6];
        for (int i = 0; i < 6; ++i) {
            Point3d[] f = new Point3d[4];
            for (int j = 0; j < 4; ++j)
                f[j] = d_verts[FACES[i][j]];
            Plane3d pl = new Plane3d(f);
            if (pl.getNormal().lengthSquared() == 0)
                pl = new Plane3d(new Vector3d(0, 0, 0), f[0]);
            planes[i] = pl.dot(centre) > 0 ? pl.negate() : pl;
        }
        d_hull = new ConvexHull(planes);
    }

    public Point3d[] getVerts() {
        Point3d[] v = new Point3d[8];
        for (int i = 0; i < 8; ++i)
            v[i] = new Point3d(d_verts[i]);
        return v;
    }

    /** The six quad faces (near, far, then the four sides). */
    public Point3d[][] getFaces() {
        Point3d[][] f = new Point3d[6][4];
        for (int i = 0; i < 6; ++i)
            for (int j = 0; j < 4; ++j)
                f[i][j] = new Point3d(d_verts[FACES[i][j]]);
        return f;
    }

    public Plane3d[] getPlanes() {
        return d_hull.getPlanes();
    }

    public ConvexHull getHull() {
        return d_hull;
    }

    public boolean contains(Point3d p) {
        return d_hull.contains(p);
    }

    @Override
    public Containment test(AABox b) {
        return d_hull.test(b);
    }
}
