/* Stand-in for the vendor's thunderheadeng.geometry library (not available): canonicalizes points so equal points share one instance. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;

public interface IPointOptimizer {
    Point3d getExisting(Point3d p);
}
