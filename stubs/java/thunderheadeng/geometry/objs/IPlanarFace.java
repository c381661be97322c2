/* Stand-in for the vendor's thunderheadeng.geometry library (not available): face lying in one plane. */
package thunderheadeng.geometry.objs;

import thunderheadeng.geometry.Plane3d;

public interface IPlanarFace extends IFace {
    Plane3d getPlane();

    /** The face as a polygon, curved boundaries flattened within tol. */
    IPolygon toPoly(double tol);
}
