/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): restricts a dragged point to a point, line or plane. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

public interface ISnapConstraint {
    Point3d snapPoint(Point3d p);
}
