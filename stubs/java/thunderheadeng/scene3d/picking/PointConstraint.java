/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): an unconstrained point; snapPoint returns the point given. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

public class PointConstraint implements ISnapConstraint {
    private final Point3d d_origin;

    public PointConstraint(Point3d origin) {
        d_origin = new Point3d(origin);
    }

    public Point3d getOrigin() {
        return new Point3d(d_origin);
    }

    @Override
    public Point3d snapPoint(Point3d p) {
        return p != null ? new Point3d(p) : new Point3d(d_origin);
    }
}
