/* Stand-in for the vendor's thunderheadeng.geometry library (not available): planar quadrilateral face primitive. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;

public class Quad extends APolygon {
    private static final long serialVersionUID = 1L;

    public Point3d p1, p2, p3, p4;

    public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    @Override
    public int getNumLoops() {
        return 1;
    }

    @Override
    public int getNumPoints(int loop) {
        return 4;
    }

    @Override
    public Point3d getPoint(int loop, int i) {
        return i == 0 ? p1 : i == 1 ? p2 : i == 2 ? p3 : p4;
    }

    @Override
    public Quad transform(Matrix4d m) {
        return new Quad(Util3D.xform(m, p1), Util3D.xform(m, p2), Util3D.xform(m, p3), Util3D.xform(m, p4));
    }

    @Override
    public Quad optimize(IPointOptimizer opt) {
        return new Quad(opt.getExisting(p1), opt.getExisting(p2), opt.getExisting(p3), opt.getExisting(p4));
    }
}
