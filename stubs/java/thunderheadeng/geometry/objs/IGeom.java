/* Stand-in for the vendor's thunderheadeng.geometry library (not available): root of all displayable and pickable geometry. */
package thunderheadeng.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/**
 * Geometry: a leaf primitive (face, curve, point) or a container (mesh, group, transform) that explodes into
 * primitives. Primitive flags: 1 = faces, 2 = edges/curves, 4 = points.
 */
public interface IGeom extends Serializable {
    /** How a transform is applied: kept as a transform node, or baked into the geometry. */
    enum XformOp {
        RETAINED, EXPLODED
    }

    /** Grows accum (a new box when null) by this geometry's bounds and returns the box. */
    AABox getBoundingBox(AABox accum);

    /** Number of primitives of the kinds selected by the flags. */
    int getNumPrims(int primFlags);

    boolean canExplode();

    /** Adds the direct parts of this geometry (or this geometry itself for a primitive) and returns out. */
    Collection<IGeom> explode(Collection<IGeom> out);

    IDOF getDOF();

    IGeom optimize(IPointOptimizer opt);

    IGeom transform(Matrix4d m, XformOp op);

    boolean isShell();

    boolean isAxisAlignedBlock(Matrix4d m);

    /** Reports primitives whose bounds the test does not reject. */
    void find(ITest<AABox> test, IResult<? super IPrimitive> result);

    /** Reports every primitive. */
    void getAll(IResult<? super IPrimitive> result);

    /** True if an accepted part of this geometry lies (partly) inside the hull. */
    boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull);

    /**
     * Reports to c the points where the pick ray (start to end, unit direction dir) hits faces, and the points of
     * edges and vertices nearest the ray that lie in the pick volume.
     */
    void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d start, Point3d end, Vector3d dir,
            ITest<AABox> pickVolume);
}
