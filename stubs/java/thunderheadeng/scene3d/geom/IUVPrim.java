/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): generates texture coordinates for one primitive; stored in model files. */
package thunderheadeng.scene3d.geom;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;

public interface IUVPrim extends Serializable {
    /** Where the coordinates come from. */
    enum Src { NONE, EXPLICIT, GENERATED }

    Src getSource();

    /** Appends one coordinate per polygon point (all loops, in order). */
    void generate(IPolygon poly, IPrimProps props, List<Point2d> out);

    /** Appends one coordinate per vertex of the face's triangulation mesh. */
    void generate(IFace face, IPrimProps props, Mesh mesh, List<Point2d> out);
}
