/* Stand-in for the vendor's thunderheadeng.geometry library (not available): hash pool of shared point instances. */
package thunderheadeng.geometry.objs;

import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Point3d;

public class PoolOptimizer implements IPointOptimizer {
    private final Map<Point3d, Point3d> d_pool = new HashMap<>();

    @Override
    public Point3d getExisting(Point3d p) {
        Point3d e = d_pool.putIfAbsent(p, p);
        return e != null ? e : p;
    }
}
