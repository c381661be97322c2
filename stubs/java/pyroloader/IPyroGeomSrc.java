/* Stand-in for the vendor's PyroSim loader library (not available): a model object. Types: 1 group, 2 vent, 3 obstruction, 4 hole, 5 grid (mesh). */
package pyroloader;

import java.util.Collection;

public interface IPyroGeomSrc {
    int TYPE_GROUP = 1, TYPE_VENT = 2, TYPE_OBST = 3, TYPE_HOLE = 4, TYPE_GRID = 5;

    /** Texture coordinates per primitive. */
    class TexCoords {
        /** One entry per primitive (null = no coordinates): indices into uv. */
        public int[][] uvPrims;
        public PyroPoint2d[] uv;

        public TexCoords(int[][] uvPrims, PyroPoint2d[] uv) {
            this.uvPrims = uvPrims;
            this.uv = uv;
        }
    }

    int getType();

    String getName();

    Collection<IPyroGeomSrc> getChildren();

    IPyroGeom getGeom();

    IPyroPrimProps[] getPrimProps();

    TexCoords getTexCoords();

    IPyroSurface[] getSurfaces();
}
