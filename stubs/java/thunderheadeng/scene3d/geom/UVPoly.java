/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): explicit texture coordinates for one polygon (one per point). */
package thunderheadeng.scene3d.geom;

import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;

public class UVPoly implements IUVPrim {
    private static final long serialVersionUID = 1L;

    private final Point2d[] d_uv;

    public UVPoly(Point2d[] uv) {
        d_uv = uv.clone();
    }

    @Override
    public Src getSource() {
        return Src.EXPLICIT;
    }

    @Override
    public void generate(IPolygon poly, IPrimProps props, List<Point2d> out) {
        for (Point2d p : d_uv)
            out.add(new Point2d(p));
    }

    @Override
    public void generate(IFace face, IPrimProps props, Mesh mesh, List<Point2d> out) {
        for (int i = 0; i < mesh.vertices.length; ++i)
            out.add(new Point2d(d_uv.length > 0 ? d_uv[Math.min(i, d_uv.length - 1)] : new Point2d()));
    }
}
