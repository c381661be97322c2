/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 2D curve parameterized over t in [0,1]. */
package thunderheadeng.geometry;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public interface IParametric2D extends Serializable {
    Point2d get(double t);

    Vector2d getTangent(double t);

    /** Crossings with the line orig + s*dir as {tOnCurve, sOnLine} pairs. */
    List<double[]> getLineIsects(Point2d orig, Vector2d dir, double eps);
}
