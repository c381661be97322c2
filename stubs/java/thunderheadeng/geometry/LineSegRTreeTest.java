/* Stand-in for the vendor's thunderheadeng.geometry library (not available): spatial test selecting boxes touched by a segment. */
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class LineSegRTreeTest implements ITest<AABox> {
    private static final double EPS = 1e-6;
    private final Point3d d_p1;
    private final Vector3d d_dir;

    public LineSegRTreeTest(Point3d p1, Point3d p2) {
        d_p1 = new Point3d(p1);
        d_dir = Util3D.vector(p1, p2);
    }

    @Override
    public Containment test(AABox b) {
        if (b == null || !b.isValid())
            return Containment.OUTSIDE;
        double[] t = Inter3D.lineAABoxIsect(d_p1, d_dir, b.getMin(), b.getMax(), EPS);
        if (t == null || t[0] > 1 + EPS || t[1] < -EPS)
            return Containment.OUTSIDE;
        return Containment.INTERSECTS;
    }
}
