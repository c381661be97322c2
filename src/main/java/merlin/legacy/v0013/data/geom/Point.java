/*
 * Converts to a library point built from d_points[0], so an empty point array would throw.
 */
package merlin.legacy.v0013.data.geom;

import thunderheadeng.geometry.objs.IGeom;

public class Point extends Geom3D {

    static final long serialVersionUID = 1L;

    @Override
    protected IGeom convertGeom() {
        return new thunderheadeng.geometry.objs.Point(d_points[0]);
    }
}
