/*
 * Builds a polygon from d_points. It returns the polygon triangulated when the points are not
 * coplanar within 1e-06, and unchanged otherwise.
 */
package merlin.legacy.v0013.data.geom;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;

public class ConvexPoly extends Geom3D {
  private static final long serialVersionUID = 1L;

  protected thunderheadeng.geometry.objs.IGeom convertGeom() {
    IPolygon ret = PolyUtil.newPoly(d_points);
    if (!Util3D.areCoplanar(1e-06, d_points)) {
      return ret.triangulate(0.0);
    }
    return ret;
  }
}
