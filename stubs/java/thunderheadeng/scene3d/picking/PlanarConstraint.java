/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): projects points onto a plane. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

public class PlanarConstraint implements ISnapConstraint {
    private final Plane3d d_plane;

    public PlanarConstraint(Plane3d plane) {
        d_plane = new Plane3d(plane);
    }

    public Plane3d getPlane() {
        return new Plane3d(d_plane);
    }

    @Override
    public Point3d snapPoint(Point3d p) {
        Vector3d n = new Vector3d(d_plane.x, d_plane.y, d_plane.z);
        double len2 = n.lengthSquared();
        double dist = (n.dot(new Vector3d(p)) + d_plane.w) / (len2 > 0 ? len2 : 1);
        Point3d rv = new Point3d(p);
        rv.scaleAdd(-dist, n, rv);
        return rv;
    }

    /** Intersection of a ray with the plane, or null if parallel. */
    public Point3d intersectRay(Point3d rayOrig, Vector3d rayDir) {
        Vector3d n = new Vector3d(d_plane.x, d_plane.y, d_plane.z);
        double den = n.dot(rayDir);
        if (Math.abs(den) < 1e-12)
            return null;
        double t = -(n.dot(new Vector3d(rayOrig)) + d_plane.w) / den;
        Point3d rv = new Point3d(rayOrig);
        rv.scaleAdd(t, rayDir, rv);
        return rv;
    }
}
