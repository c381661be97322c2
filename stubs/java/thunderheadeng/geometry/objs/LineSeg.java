/* Stand-in for the vendor's thunderheadeng.geometry library (not available): line segment curve primitive. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class LineSeg extends APrimitive implements ICurve {
    private static final long serialVersionUID = 1L;

    public Point3d p1, p2;

    public LineSeg(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    protected int primFlag() {
        return 2;
    }

    @Override
    public Point3d evaluate(double t) {
        return Util3D.linesegPoint(p1, p2, t);
    }

    /** Parameter of the projection of p onto the segment's line. */
    public double getT(Point3d p) {
        return Util3D.tOnLineSeg(p1, p2, p);
    }

    @Override
    public Vector3d getTangent(double t, Orient orient, boolean normalize) {
        Vector3d v = orient == Orient.NEGATIVE ? Util3D.vector(p2, p1) : Util3D.vector(p1, p2);
        return normalize ? Util3D.normalize(v) : v;
    }

    public double length() {
        return p1.distance(p2);
    }

    public double lengthSq() {
        return p1.distanceSquared(p2);
    }

    /** Same end points; when not directed, either orientation matches. */
    public boolean equals(LineSeg s, boolean directed) {
        if (s == null)
            return false;
        if (p1.equals(s.p1) && p2.equals(s.p2))
            return true;
        return !directed && p1.equals(s.p2) && p2.equals(s.p1);
    }

    @Override
    public Mesh getSegments(double tol) {
        return new Mesh(new Point3d[] { p1, p2 }, new int[] { 0, 1 }, Mesh.POLYTYPE_LINESEGS);
    }

    @Override
    public Point3d project(Point3d p, double eps) {
        return Inter3D.nearestPointOnLineSeg(p1, p2, p);
    }

    @Override
    public AABox getBoundingBox(AABox accum) {
        if (accum == null)
            accum = new AABox();
        accum.add(p1, p2);
        return accum;
    }

    @Override
    public LineSeg transform(Matrix4d m) {
        return new LineSeg(Util3D.xform(m, p1), Util3D.xform(m, p2));
    }

    @Override
    public LineSeg optimize(IPointOptimizer opt) {
        return new LineSeg(opt.getExisting(p1), opt.getExisting(p2));
    }

    @Override
    public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull) {
        return PickUtil.accept(filter, id, GeomType.EDGE) && hull.intersectsSeg(p1, p2);
    }

    @Override
    public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d start, Point3d end, Vector3d dir,
            ITest<AABox> vol) {
        PickUtil.pickSeg(c, filter, id, p1, p2, this, GeomType.EDGE, start, dir, vol);
        PickUtil.pickPoint(c, filter, id, p1, new Point(p1), GeomType.VERTEX, vol);
        PickUtil.pickPoint(c, filter, id, p2, new Point(p2), GeomType.VERTEX, vol);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LineSeg && equals((LineSeg) o, true);
    }

    @Override
    public int hashCode() {
        return p1.hashCode() * 31 + p2.hashCode();
    }

    @Override
    public String toString() {
        return "LineSeg[" + p1 + " - " + p2 + "]";
    }
}
