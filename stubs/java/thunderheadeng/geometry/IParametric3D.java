/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 3D curve parameterized over t in [0,1]. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public interface IParametric3D extends Serializable {
    Point3d get(double t);

    /** Derivative at t (not normalized). */
    Vector3d getTangent(double t);

    boolean isLinear();

    /** Arc length of the curve. */
    double length();

    /** The curve in the plane's local 2D frame (worldToLocal maps world points into it). */
    IParametric2D projectToPlane(Plane3d plane, Matrix4d worldToLocal);

    /** A new curve running the other way. */
    IParametric3D reverse();

    /** A new transformed curve. */
    IParametric3D transform(Matrix4d m);
}
