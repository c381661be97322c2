/*
 * Deserialized door that fixes edge direction on read for streams written before VER_0005.
 * fromLegacy then turns it into the current door type and copies color and visibility through the
 * base helper.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.LineSeg3D;

public class EgressDoor extends AEgressComp implements Serializable {
  static final long serialVersionUID = 1L;

  // members
  private boolean d_forceAsExit;
  private LineSeg3D d_attachedEdge1;
  private LineSeg3D d_attachedEdge2;
  private double d_tloc;
  private double d_width;

  @Override
  public merlin.data.egress.geom.EgressDoor fromLegacy() {
    return super.fromLegacy(new merlin.data.egress.geom.EgressDoor(getName(), d_forceAsExit,
        null, null, d_attachedEdge1, d_attachedEdge2,
        d_tloc, d_width));
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();

    if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0005)) {
      // the door is attached to the same edge, and value is flipped, so just flip them so the direction works
      if (d_attachedEdge1 != d_attachedEdge2) {
        d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
        d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();
      } else {
        d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
        d_attachedEdge2 = d_attachedEdge1;
      }

      // The location is flipped to match the reversed edge direction; for example, 0.25 becomes
      // 0.75.
      d_tloc = 1.0 - d_tloc;
    }
  }
}
