/*
 * Converts a legacy 3D polyline into a library PolyLine whose vertices are the inherited d_points,
 * in order.
 */
package merlin.legacy.v0013.data.geom;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;

public class PolyLine3d extends Geom3D {

    private static final long serialVersionUID = 1L;

    @Override
    protected IGeom convertGeom() {
        return new PolyLine(d_points);
    }
}
