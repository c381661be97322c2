/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): projects points onto an infinite line. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class LineConstraint implements ISnapConstraint {
    private final Point3d d_origin;
    private final Vector3d d_dir;

    public LineConstraint(Point3d origin, Vector3d dir) {
        d_origin = new Point3d(origin);
        d_dir = new Vector3d(dir);
        if (d_dir.lengthSquared() > 0)
            d_dir.normalize();
    }

    public Point3d getOrigin() {
        return new Point3d(d_origin);
    }

    public Vector3d getDir() {
        return new Vector3d(d_dir);
    }

    @Override
    public Point3d snapPoint(Point3d p) {
        Vector3d v = new Vector3d();
        v.sub(p, d_origin);
        Point3d rv = new Point3d(d_origin);
        rv.scaleAdd(v.dot(d_dir), d_dir, rv);
        return rv;
    }

    /** The point of the line nearest to the given ray, or null if they are parallel. */
    public Point3d nearestToRay(Point3d rayOrig, Vector3d rayDir) {
        Vector3d w = new Vector3d();
        w.sub(d_origin, rayOrig);
        double b = d_dir.dot(rayDir), a = d_dir.dot(d_dir), c = rayDir.dot(rayDir);
        double d = d_dir.dot(w), e = rayDir.dot(w);
        double den = a * c - b * b;
        if (Math.abs(den) < 1e-12)
            return null;
        double s = (b * e - c * d) / den;
        Point3d rv = new Point3d(d_origin);
        rv.scaleAdd(s, d_dir, rv);
        return rv;
    }
}
