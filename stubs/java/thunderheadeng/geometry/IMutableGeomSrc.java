/* Stand-in for the vendor's thunderheadeng.geometry library (not available): an object whose geometry can be read and replaced. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.objs.IGeom;

public interface IMutableGeomSrc {
    IGeom getGeom();

    void setGeom(IGeom geom);

    Object clone();
}
