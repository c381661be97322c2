/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 2D java.awt Shape placed in 3D by a local-to-world transform. */
package thunderheadeng.geometry.objs;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;

/**
 * An {@link Area} is a filled region and explodes into polygon faces (with holes); any other shape is an outline
 * and explodes into poly-lines.
 */
public class ShapeGeom extends ACompositeGeom {
    private static final long serialVersionUID = 1L;

    public transient Shape shape;
    public Matrix4d lwXform;
    private transient List<IGeom> d_parts;

    public ShapeGeom(Shape shape, Matrix4d localToWorld) {
        this.shape = shape;
        this.lwXform = new Matrix4d(localToWorld);
    }

    public ShapeGeom(Shape shape, Plane3d plane) {
        this(shape, Util.getLocalToWorldXform(plane));
    }

    public Plane3d getPlane() {
        return Util.getPlane(lwXform);
    }

    public boolean isFilled() {
        return shape instanceof Area;
    }

    @Override
    protected List<? extends IGeom> parts() {
        if (d_parts == null)
            d_parts = buildParts();
        return d_parts;
    }

    private List<IGeom> buildParts() {
        List<IGeom> out = new ArrayList<>();
        if (shape == null)
            return out;
        Rectangle2D b = shape.getBounds2D();
        double flat = Math.max(1e-6, 1e-3 * Math.hypot(b.getWidth(), b.getHeight()));
        List<List<Point2d>> rings = new ArrayList<>();
        List<Boolean> closed = new ArrayList<>();
        List<Point2d> cur = null;
        double[] c = new double[6];
        for (PathIterator it = shape.getPathIterator(null, flat); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
            case PathIterator.SEG_MOVETO:
                cur = new ArrayList<>();
                cur.add(new Point2d(c[0], c[1]));
                rings.add(cur);
                closed.add(false);
                break;
            case PathIterator.SEG_LINETO:
                if (cur != null && !cur.get(cur.size() - 1).epsilonEquals(new Point2d(c[0], c[1]), 1e-12))
                    cur.add(new Point2d(c[0], c[1]));
                break;
            case PathIterator.SEG_CLOSE:
                if (cur != null) {
                    if (cur.size() > 1 && cur.get(0).epsilonEquals(cur.get(cur.size() - 1), 1e-12))
                        cur.remove(cur.size() - 1);
                    closed.set(closed.size() - 1, true);
                }
                break;
            default:
                break;
            }
        }
        if (!isFilled()) {
            for (int i = 0; i < rings.size(); ++i) {
                List<Point2d> r = rings.get(i);
                if (r.size() < 2)
                    continue;
                List<Point3d> p = new ArrayList<>();
                for (Point2d q : r)
                    p.add(to3d(q));
                if (closed.get(i))
                    p.add(p.get(0));
                out.add(new PolyLine(p.toArray(new Point3d[p.size()])));
            }
            return out;
        }
        // filled: a ring inside an odd number of other rings is a hole of its smallest enclosing ring
        List<Point2d[]> rs = new ArrayList<>();
        for (List<Point2d> r : rings)
            if (r.size() >= 3)
                rs.add(r.toArray(new Point2d[r.size()]));
        int n = rs.size();
        int[] depth = new int[n];
        int[] parent = new int[n];
        double[] area = new double[n];
        for (int i = 0; i < n; ++i)
            area[i] = Math.abs(area(rs.get(i)));
        for (int i = 0; i < n; ++i) {
            parent[i] = -1;
            Point2d probe = rs.get(i)[0];
            for (int j = 0; j < n; ++j) {
                if (i == j || area[j] <= area[i] || !Inter2D.pointInSimplePoly(0, probe, rs.get(j)))
                    continue;
                ++depth[i];
                if (parent[i] < 0 || area[j] < area[parent[i]])
                    parent[i] = j;
            }
        }
        for (int i = 0; i < n; ++i) {
            if (depth[i] % 2 != 0)
                continue;
            List<Point3d[]> loops = new ArrayList<>();
            loops.add(to3d(rs.get(i)));
            for (int j = 0; j < n; ++j)
                if (depth[j] % 2 != 0 && parent[j] == i)
                    loops.add(to3d(rs.get(j)));
            out.add(new PolyFace(loops.toArray(new Point3d[loops.size()][])));
        }
        return out;
    }

    private static double area(Point2d[] r) {
        double a = 0;
        for (int i = 0; i < r.length; ++i) {
            Point2d p = r[i], q = r[(i + 1) % r.length];
            a += p.x * q.y - q.x * p.y;
        }
        return a / 2;
    }

    private Point3d to3d(Point2d p) {
        Point3d r = new Point3d(p.x, p.y, 0);
        lwXform.transform(r);
        return r;
    }

    private Point3d[] to3d(Point2d[] r) {
        Point3d[] o = new Point3d[r.length];
        for (int i = 0; i < r.length; ++i)
            o[i] = to3d(r[i]);
        return o;
    }

    @Override
    public IGeom optimize(IPointOptimizer opt) {
        return this;
    }

    @Override
    public IGeom transform(Matrix4d m, XformOp op) {
        Matrix4d r = new Matrix4d(m);
        r.mul(lwXform);
        return new ShapeGeom(shape, r);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ShapeUtil.writeShape(out, shape);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        shape = ShapeUtil.readShape(in);
    }
}
