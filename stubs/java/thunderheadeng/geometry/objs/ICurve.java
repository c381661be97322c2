/* Stand-in for the vendor's thunderheadeng.geometry library (not available): curve primitive parameterized over t in [0,1]. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface ICurve extends IPrimitive {
    /** Direction along which the curve is traversed. */
    enum Orient {
        POSITIVE, NEGATIVE
    }

    Point3d evaluate(double t);

    /** Tangent at t, reversed for NEGATIVE, optionally normalized. */
    Vector3d getTangent(double t, Orient orient, boolean normalize);

    /** Line-segment mesh approximating the curve within tol. */
    Mesh getSegments(double tol);

    /** Closest point of the curve to p. */
    Point3d project(Point3d p, double eps);
}
