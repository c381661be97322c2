/* Stand-in for the vendor's thunderheadeng.geometry library (not available): plane x*X + y*Y + z*Z + w = 0 with unit normal (x,y,z). */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Plane3d implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public double x, y, z, w;

    public Plane3d() {
        this(0, 0, 1, 0);
    }

    public Plane3d(double a, double b, double c, double d) {
        x = a;
        y = b;
        z = c;
        w = d;
    }

    public Plane3d(Plane3d p) {
        this(p.x, p.y, p.z, p.w);
    }

    /** Plane through the point with the given (not necessarily unit) normal. */
    public Plane3d(Vector3d normal, Point3d p) {
        Vector3d n = new Vector3d(normal);
        double len = n.length();
        if (len > 0)
            n.scale(1 / len);
        x = n.x;
        y = n.y;
        z = n.z;
        w = -(n.x * p.x + n.y * p.y + n.z * p.z);
    }

    public Plane3d(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
        this(new Point3d[] { p1, p2, p3, p4 });
    }

    /** Best-fit plane of a polygon (Newell's method); the normal follows the counter-clockwise winding. */
    public Plane3d(Point3d[] pts) {
        Vector3d n = new Vector3d();
        Point3d c = new Point3d();
        int num = pts.length;
        for (int i = 0; i < num; ++i) {
            Point3d a = pts[i], b = pts[(i + 1) % num];
            n.x += (a.y - b.y) * (a.z + b.z);
            n.y += (a.z - b.z) * (a.x + b.x);
            n.z += (a.x - b.x) * (a.y + b.y);
            c.add(a);
        }
        if (num > 0)
            c.scale(1.0 / num);
        double len = n.length();
        if (len > 0)
            n.scale(1 / len);
        x = n.x;
        y = n.y;
        z = n.z;
        w = -(n.x * c.x + n.y * c.y + n.z * c.z);
    }

    /** Signed distance of the point from the plane (for a unit normal). */
    public double dot(Point3d p) {
        return x * p.x + y * p.y + z * p.z + w;
    }

    public Vector3d getNormal() {
        return new Vector3d(x, y, z);
    }

    /** A point on the plane (the foot of the origin). */
    public Point3d getPoint() {
        double l2 = x * x + y * y + z * z;
        return new Point3d(-w * x / l2, -w * y / l2, -w * z / l2);
    }

    /** A new plane facing the other way. */
    public Plane3d negate() {
        return new Plane3d(-x, -y, -z, -w);
    }

    /** A new plane transformed by the matrix. */
    public Plane3d transformBy(Matrix4d m) {
        Point3d p = getPoint();
        m.transform(p);
        Matrix4d inv = new Matrix4d(m);
        inv.invert();
        inv.transpose();
        Vector3d n = getNormal();
        inv.transform(n);
        return new Plane3d(n, p);
    }

    public Point3d projectOntoPlane(Point3d p) {
        double d = dot(p) / (x * x + y * y + z * z);
        return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
    }

    public boolean epsilonEquals(Plane3d p, double eps) {
        return p != null && Math.abs(x - p.x) <= eps && Math.abs(y - p.y) <= eps && Math.abs(z - p.z) <= eps
                && Math.abs(w - p.w) <= eps;
    }

    @Override
    public Plane3d clone() {
        return new Plane3d(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Plane3d))
            return false;
        Plane3d p = (Plane3d) o;
        return x == p.x && y == p.y && z == p.z && w == p.w;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x) + 31 * Double.doubleToLongBits(y) + 961 * Double.doubleToLongBits(z)
                + 29791 * Double.doubleToLongBits(w);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "Plane3d(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
