/* Stand-in for the vendor's PyroSim loader library (not available): geometry of a model object. Types: 1 composite, 2 transformed, 3 mesh, 4 axis-aligned box, 5 polygon. */
package pyroloader;

import java.util.Collection;

public interface IPyroGeom {
    int TYPE_COMPOSITE = 1, TYPE_TRANSFORMED = 2, TYPE_MESH = 3, TYPE_BOX = 4, TYPE_POLYGON = 5;

    int getType();

    /** @return [min, max] of a box. */
    PyroPoint3d[] getCorners();

    /** @return [min, max]. */
    PyroPoint3d[] getBoundingBox();

    /** @return outer loop and holes of a polygon. */
    PyroPoint3d[][] getLoops();

    IPyroGeom getBaseGeom();

    /** @return 16 doubles, row-major. */
    double[] getTransform();

    Collection<IPyroGeom> getChildren();

    int getNumPrims();

    /** @return mesh kind: 1 points, 2 lines, 3 triangles, 4 quads. */
    int getSubType();

    PyroPoint3d[] getVerts();

    int[] getIndices();
}
