/* Stand-in for the vendor's thunderheadeng.geometry library (not available): shared behaviour of planar polygons with holes. */
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public abstract class APolygon extends AFace implements IPolygon {
    private static final long serialVersionUID = 1L;

    private transient Plane3d d_plane;

    /** Loop as an array (loop 0 is the outer loop). */
    public Point3d[] getLoop(int loop) {
        Point3d[] p = new Point3d[getNumPoints(loop)];
        for (int i = 0; i < p.length; ++i)
            p[i] = getPoint(loop, i);
        return p;
    }

    public Point3d[][] getLoops() {
        Point3d[][] l = new Point3d[getNumLoops()][];
        for (int i = 0; i < l.length; ++i)
            l[i] = getLoop(i);
        return l;
    }

    @Override
    public Plane3d getPlane() {
        if (d_plane == null)
            d_plane = new Plane3d(getLoop(0));
        return d_plane;
    }

    @Override
    public Vector3d getNormal() {
        return getPlane().getNormal();
    }

    @Override
    public IPolygon toPoly(double tol) {
        return this;
    }

    @Override
    public AABox getBoundingBox(AABox accum) {
        if (accum == null)
            accum = new AABox();
        for (int l = 0; l < getNumLoops(); ++l)
            for (int i = 0; i < getNumPoints(l); ++i)
                accum.add(getPoint(l, i));
        return accum;
    }

    @Override
    public PointClassify classify(Point3d p, double eps) {
        Plane3d pl = getPlane();
        if (Math.abs(pl.dot(p)) > eps)
            return PointClassify.OUTSIDE;
        int ax = Util3D.getClosestAxis(pl.getNormal());
        int u = ax == 0 ? 1 : 0, v = ax == 2 ? 1 : 2;
        double px = c(p, u), py = c(p, v);
        boolean in = false;
        for (int l = 0; l < getNumLoops(); ++l) {
            int n = getNumPoints(l);
            for (int i = 0, j = n - 1; i < n; j = i++) {
                Point3d a = getPoint(l, j), b = getPoint(l, i);
                if (PickUtil.distToSeg(a, b, p) <= eps)
                    return PointClassify.ON_BOUNDARY;
                double ay = c(a, v), by = c(b, v);
                if ((by > py) != (ay > py) && px < (c(a, u) - c(b, u)) * (py - by) / (ay - by) + c(b, u))
                    in = !in;
            }
        }
        return in ? PointClassify.INSIDE : PointClassify.OUTSIDE;
    }

    private static double c(Point3d p, int i) {
        return i == 0 ? p.x : i == 1 ? p.y : p.z;
    }

    @Override
    public Point3d project(Point3d p) {
        return getPlane().projectOntoPlane(p);
    }

    @Override
    public void getBoundary(List<ICurve> out) {
        for (int l = 0; l < getNumLoops(); ++l) {
            int n = getNumPoints(l);
            for (int i = 0; i < n; ++i)
                out.add(new LineSeg(getPoint(l, i), getPoint(l, (i + 1) % n)));
        }
    }

    @Override
    public Mesh triangulate(double curveQuality) {
        return Triangulator.toMesh(Triangulator.triangulate(this));
    }

    @Override
    public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull) {
        return PickUtil.polyInHull(id, filter, hull, this);
    }

    @Override
    public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d start, Point3d end, Vector3d dir,
            ITest<AABox> vol) {
        PickUtil.pickPoly(c, filter, id, this, start, end, dir, vol);
    }
}
