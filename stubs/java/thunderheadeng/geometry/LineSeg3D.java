/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 3D line segment curve. */
package thunderheadeng.geometry;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineSeg3D implements IParametric3D, Cloneable {
    private static final long serialVersionUID = 1L;

    public Point3d p1, p2;

    public LineSeg3D(Point3d p1, Point3d p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    @Override
    public Point3d get(double t) {
        return Util3D.linesegPoint(p1, p2, t);
    }

    @Override
    public Vector3d getTangent(double t) {
        return Util3D.vector(p1, p2);
    }

    @Override
    public boolean isLinear() {
        return true;
    }

    public double length() {
        return p1.distance(p2);
    }

    public double lengthSq() {
        return p1.distanceSquared(p2);
    }

    @Override
    public LineSeg3D reverse() {
        return new LineSeg3D(p2, p1);
    }

    @Override
    public LineSeg3D transform(Matrix4d m) {
        return new LineSeg3D(Util3D.xform(m, p1), Util3D.xform(m, p2));
    }

    @Override
    public IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal) {
        Point3d a = Util3D.xform(worldToLocal, p1), b = Util3D.xform(worldToLocal, p2);
        return new LineSeg2D(new Point2d(a.x, a.y), new Point2d(b.x, b.y));
    }

    @Override
    public Object clone() {
        return new LineSeg3D(new Point3d(p1), new Point3d(p2));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LineSeg3D))
            return false;
        LineSeg3D s = (LineSeg3D) o;
        return p1.equals(s.p1) && p2.equals(s.p2);
    }

    @Override
    public int hashCode() {
        return p1.hashCode() * 31 + p2.hashCode();
    }

    @Override
    public String toString() {
        return "LineSeg3D[" + p1 + " - " + p2 + "]";
    }
}
