/* Stand-in for the vendor's thunderheadeng.geometry library (not available): surface primitive. */
package thunderheadeng.geometry.objs;

import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public interface IFace extends IPrimitive {
    /** Where a point lies relative to a face; positive for inside or on the boundary. */
    enum PointClassify {
        INSIDE(true), ON_BOUNDARY(true), OUTSIDE(false);

        public final boolean positive;

        PointClassify(boolean positive) {
            this.positive = positive;
        }
    }

    /** Triangle mesh of the face; curved boundaries are flattened to the given quality. */
    Mesh triangulate(double curveQuality);

    PointClassify classify(Point3d p, double eps);

    /** Closest point of the face's surface to p (null if unknown). */
    Point3d project(Point3d p);

    /** Adds the boundary curves of the face. */
    void getBoundary(List<ICurve> out);

    @Override
    IFace transform(Matrix4d m);

    @Override
    IFace optimize(IPointOptimizer opt);
}
