/* Stand-in for the vendor's thunderheadeng.geometry library (not available): open chain of line segments. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util3D;

public class PolyLine extends ACompositeGeom {
    private static final long serialVersionUID = 1L;

    public final Point3d[] points;
    private transient List<IGeom> d_segs;

    public PolyLine(Point3d[] points) {
        this.points = points;
    }

    @Override
    protected List<? extends IGeom> parts() {
        if (d_segs == null) {
            List<IGeom> s = new ArrayList<>();
            for (int i = 0; i + 1 < points.length; ++i)
                s.add(new LineSeg(points[i], points[i + 1]));
            d_segs = s;
        }
        return d_segs;
    }

    public double length() {
        double l = 0;
        for (int i = 0; i + 1 < points.length; ++i)
            l += points[i].distance(points[i + 1]);
        return l;
    }

    @Override
    public IGeom optimize(IPointOptimizer opt) {
        Point3d[] p = new Point3d[points.length];
        for (int i = 0; i < p.length; ++i)
            p[i] = opt.getExisting(points[i]);
        return new PolyLine(p);
    }

    @Override
    public IGeom transform(Matrix4d m, XformOp op) {
        Point3d[] p = new Point3d[points.length];
        for (int i = 0; i < p.length; ++i)
            p[i] = Util3D.xform(m, points[i]);
        return new PolyLine(p);
    }
}
