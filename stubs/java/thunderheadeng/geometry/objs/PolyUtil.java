/* Stand-in for the vendor's thunderheadeng.geometry library (not available): polygon construction and vertex access. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public final class PolyUtil {
    private PolyUtil() {}

    public static IPolygon newPoly(Point3d[] loop) {
        return new PolyFace(loop);
    }

    /** Outer loop first, then holes. */
    public static IPolygon newPoly(Point3d[][] loops) {
        return new PolyFace(loops);
    }

    /** The points of the outer loop; when closed, the first point is repeated at the end. */
    public static Point3d[] getAllVerts(IPolygon p, boolean closed) {
        return loop(p, 0, closed);
    }

    /** Every loop (outer first) as point arrays; when closed, each repeats its first point at the end. */
    public static Point3d[][] getLoops(IPolygon p, boolean closed) {
        Point3d[][] r = new Point3d[p.getNumLoops()][];
        for (int l = 0; l < r.length; ++l)
            r[l] = loop(p, l, closed);
        return r;
    }

    private static Point3d[] loop(IPolygon p, int l, boolean closed) {
        int n = p.getNumLoops() > l ? p.getNumPoints(l) : 0;
        Point3d[] r = new Point3d[closed && n > 0 ? n + 1 : n];
        for (int i = 0; i < n; ++i)
            r[i] = p.getPoint(l, i);
        if (r.length > n)
            r[n] = r[0];
        return r;
    }
}
