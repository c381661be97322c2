/* Stand-in for the vendor's thunderheadeng.geometry library (not available): leaf geometry primitive (face, curve or point). */
package thunderheadeng.geometry.objs;

import javax.vecmath.Matrix4d;

public interface IPrimitive extends IGeom {
    /** A new primitive with the transform applied. */
    IPrimitive transform(Matrix4d m);

    @Override
    IPrimitive optimize(IPointOptimizer opt);
}
