/* Stand-in for the vendor's thunderheadeng.geometry library (not available): point primitive. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class Point extends APrimitive {
    private static final long serialVersionUID = 1L;

    public Point3d loc;

    public Point(Point3d loc) {
        this.loc = loc;
    }

    @Override
    protected int primFlag() {
        return 4;
    }

    @Override
    public AABox getBoundingBox(AABox accum) {
        if (accum == null)
            accum = new AABox();
        accum.add(loc);
        return accum;
    }

    @Override
    public Point transform(Matrix4d m) {
        return new Point(Util3D.xform(m, loc));
    }

    @Override
    public Point optimize(IPointOptimizer opt) {
        return new Point(opt.getExisting(loc));
    }

    @Override
    public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull) {
        return PickUtil.accept(filter, id, GeomType.VERTEX) && hull.contains(loc);
    }

    @Override
    public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d start, Point3d end, Vector3d dir,
            ITest<AABox> vol) {
        PickUtil.pickPoint(c, filter, id, loc, this, GeomType.VERTEX, vol);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Point && ((Point) o).loc.equals(loc);
    }

    @Override
    public int hashCode() {
        return loc.hashCode();
    }

    @Override
    public String toString() {
        return "Point" + loc;
    }
}
