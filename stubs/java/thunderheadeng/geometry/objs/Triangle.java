/* Stand-in for the vendor's thunderheadeng.geometry library (not available): triangle face primitive. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;

public class Triangle extends APolygon {
    private static final long serialVersionUID = 1L;

    public Point3d p1, p2, p3;

    public Triangle(Point3d p1, Point3d p2, Point3d p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    @Override
    public int getNumLoops() {
        return 1;
    }

    @Override
    public int getNumPoints(int loop) {
        return 3;
    }

    @Override
    public Point3d getPoint(int loop, int i) {
        return i == 0 ? p1 : i == 1 ? p2 : p3;
    }

    @Override
    public Mesh triangulate(double curveQuality) {
        return new Mesh(new Point3d[] { p1, p2, p3 }, new int[] { 0, 1, 2 }, Mesh.POLYTYPE_TRIANGLES);
    }

    @Override
    public Triangle transform(Matrix4d m) {
        return new Triangle(Util3D.xform(m, p1), Util3D.xform(m, p2), Util3D.xform(m, p3));
    }

    @Override
    public Triangle optimize(IPointOptimizer opt) {
        return new Triangle(opt.getExisting(p1), opt.getExisting(p2), opt.getExisting(p3));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Triangle))
            return false;
        Triangle t = (Triangle) o;
        return p1.equals(t.p1) && p2.equals(t.p2) && p3.equals(t.p3);
    }

    @Override
    public int hashCode() {
        return (p1.hashCode() * 31 + p2.hashCode()) * 31 + p3.hashCode();
    }
}
