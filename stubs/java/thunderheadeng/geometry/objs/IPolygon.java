/* Stand-in for the vendor's thunderheadeng.geometry library (not available): planar polygon given by loops of points (outer loop first, then holes). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IPolygon extends IPlanarFace {
    Vector3d getNormal();

    int getNumLoops();

    int getNumPoints(int loop);

    Point3d getPoint(int loop, int i);
}
