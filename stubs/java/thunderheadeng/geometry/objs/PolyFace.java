/* Stand-in for the vendor's thunderheadeng.geometry library (not available): planar polygon with holes (the PolyUtil.newPoly class). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;

/** Loop 0 is the outer boundary, the other loops are holes. */
public class PolyFace extends APolygon {
    private static final long serialVersionUID = 1L;

    public final Point3d[][] loops;

    public PolyFace(Point3d[][] loops) {
        this.loops = loops;
    }

    public PolyFace(Point3d[] loop) {
        this(new Point3d[][] { loop });
    }

    @Override
    public int getNumLoops() {
        return loops.length;
    }

    @Override
    public int getNumPoints(int loop) {
        return loops[loop].length;
    }

    @Override
    public Point3d getPoint(int loop, int i) {
        return loops[loop][i];
    }

    @Override
    public PolyFace transform(Matrix4d m) {
        Point3d[][] r = new Point3d[loops.length][];
        for (int l = 0; l < r.length; ++l) {
            r[l] = new Point3d[loops[l].length];
            for (int i = 0; i < r[l].length; ++i)
                r[l][i] = Util3D.xform(m, loops[l][i]);
        }
        return new PolyFace(r);
    }

    @Override
    public PolyFace optimize(IPointOptimizer opt) {
        Point3d[][] r = new Point3d[loops.length][];
        for (int l = 0; l < r.length; ++l) {
            r[l] = new Point3d[loops[l].length];
            for (int i = 0; i < r[l].length; ++i)
                r[l][i] = opt.getExisting(loops[l][i]);
        }
        return new PolyFace(r);
    }
}
