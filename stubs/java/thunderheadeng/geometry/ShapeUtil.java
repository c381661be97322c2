/* Stand-in for the vendor's thunderheadeng.geometry library (not available): java.awt Shape helpers and Shape serialization. */
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public final class ShapeUtil {
    private ShapeUtil() {}

    /** Appends the chained curves as one closed sub-path. */
    public static void appendAsSubPath(Path2D.Double path, List<? extends IParametric2D> curves) {
        boolean first = true;
        for (IParametric2D c : curves) {
            Point2d s = c.get(0);
            if (first) {
                path.moveTo(s.x, s.y);
                first = false;
            }
            if (c instanceof LineSeg2D) {
                Point2d e = ((LineSeg2D) c).p2;
                path.lineTo(e.x, e.y);
            } else if (c instanceof Spline2D.Cubic) {
                Point2d[] p = ((Spline2D) c).ctrl;
                path.curveTo(p[1].x, p[1].y, p[2].x, p[2].y, p[3].x, p[3].y);
            } else if (c instanceof Spline2D.Quadratic) {
                Point2d[] p = ((Spline2D) c).ctrl;
                path.quadTo(p[1].x, p[1].y, p[2].x, p[2].y);
            } else {
                for (int i = 1; i <= 16; ++i) {
                    Point2d p = c.get(i / 16.0);
                    path.lineTo(p.x, p.y);
                }
            }
        }
        if (!first)
            path.closePath();
    }

    /** Points of the flattened outline of the shape, placed in 3D by the local-to-world transform. */
    public static List<Point3d> getBoundary3D(Shape s, Matrix4d localToWorld, double flatness) {
        List<Point3d> out = new ArrayList<>();
        PathIterator it = s.getPathIterator(null, flatness);
        double[] c = new double[6];
        int start = 0;
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO)
                start = out.size();
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                Point3d p = new Point3d(c[0], c[1], 0);
                if (localToWorld != null)
                    localToWorld.transform(p);
                if (out.size() == start || !out.get(out.size() - 1).epsilonEquals(p, 1e-12))
                    out.add(p);
            } else if (type == PathIterator.SEG_CLOSE && out.size() - start > 1
                    && out.get(out.size() - 1).epsilonEquals(out.get(start), 1e-12)) {
                out.remove(out.size() - 1);
            }
            it.next();
        }
        return out;
    }

    /** Applies the (world-to-local) transform to the point. */
    public static Point3d invXform(Matrix4d worldToLocal, Point3d p) {
        return Util3D.xform(worldToLocal, p);
    }

    public static Point2d invXform2d(Matrix4d worldToLocal, Point3d p) {
        return Util3D.xform2d(worldToLocal, p);
    }

    public static Ellipse2D newCircle(double r) {
        return new Ellipse2D.Double(-r, -r, 2 * r, 2 * r);
    }

    /** Open arc in y-up coordinates; angles in radians; ccw selects the direction of the sweep. */
    public static Arc2D.Double newCircularArc(double cx, double cy, double r, double start, double extent, boolean ccw) {
        double ext = ccw ? Math.abs(extent) : -Math.abs(extent);
        // Arc2D measures angles clockwise when y points up
        return new Arc2D.Double(cx - r, cy - r, 2 * r, 2 * r, -Math.toDegrees(start), -Math.toDegrees(ext), Arc2D.OPEN);
    }

    /** Closed polygon through the points. */
    public static Shape toPath(Point2d[] pts) {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < pts.length; ++i) {
            if (i == 0)
                p.moveTo(pts[i].x, pts[i].y);
            else
                p.lineTo(pts[i].x, pts[i].y);
        }
        if (pts.length > 0)
            p.closePath();
        return p;
    }

    public static void writeShape(ObjectOutputStream out, Shape s) throws IOException {
        out.writeObject(s == null ? null : new SerShape(s));
    }

    public static Shape readShape(ObjectInputStream in) throws IOException, ClassNotFoundException {
        SerShape s = (SerShape) in.readObject();
        return s == null ? null : s.getShape();
    }
}
