/*
 * Deserialized room. For streams older than VER_0006, readObject rebuilds its geometry as a Model
 * from the faces of the old imported area. fromLegacy passes that Model, with color and
 * visibility, to the current room type.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import merlin.data.ImportedGeom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;

public class EgressRoom extends AEgressComp implements Serializable {
  static final long serialVersionUID = 1L;

  // members
  private ImportedGeom d_area;
  private Model d_geometry;

  @Override
  public merlin.data.egress.geom.EgressRoom fromLegacy() {
    return super.fromLegacy(new merlin.data.egress.geom.EgressRoom(getName(), d_geometry));
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();

    if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0006)) {
      d_geometry = new Model();

      // just add the faces
      for (IFace face : (List<IFace>) (List) GeomUtil.explode(d_area.getGeom(), IFace.class)) {
        merlin.geom.GeomUtil.addFaceToModel(face, d_geometry, 0);
      }

      // mark all edges as in group 1
      int[] gids = new int[] {1};
      // Every edge gets the same one-element array, so all edges share a single group array
      // instance.
      for (Edge edge : d_geometry.getEdges()) {
        edge.groups = gids;
      }

      // null out the area
      d_area = null;
    }
  }
}
