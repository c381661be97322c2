/*
 * Deserialized stair that reverses its attached edges on read for streams written before VER_0005.
 * In fromLegacy it becomes the current stair type: its 3D edge segments are turned into plain
 * segments and both door widths are filled in before color and visibility are copied.
 */
package merlin.legacy.v0009;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.data.egress.geom.EgressCorridor;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

public class EgressStair extends AEgressComp implements Serializable {
  static final long serialVersionUID = 1L;

  // members
  private LineSeg3D d_attachedEdge1;
  private LineSeg3D d_attachedEdge2;
  private double d_tloc;
  private UnitDouble d_width;
  private UnitDouble d_door1Width;
  private UnitDouble d_door2Width;
  private UnitDouble d_rise;
  private UnitDouble d_run;

  @Override
  public merlin.data.egress.geom.EgressStair fromLegacy() {
    merlin.data.egress.geom.EgressStair ret = new merlin.data.egress.geom.EgressStair(getName(),
        null, null, convert(d_attachedEdge1), convert(d_attachedEdge2),
        d_tloc, d_width, d_rise, d_run);

    // A null width falls back to EgressCorridor.DOOR_STAIR_WIDTH; fields absent from the stream
    // read as null.
    ret.getDoor1().setWidth(d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
    ret.getDoor2().setWidth(d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);

    return super.fromLegacy(ret);
  }

  /**
   * Keeps only the two endpoints p1 and p2.
   */
  private static LineSeg convert(LineSeg3D orig) {
    return new LineSeg(orig.p1, orig.p2);
  }

  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();

    if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0005)) {
      // the door is attached to the same edge, and value is flipped, so just flip them so the direction works
      d_attachedEdge1 = (LineSeg3D) d_attachedEdge1.reverse();
      d_attachedEdge2 = (LineSeg3D) d_attachedEdge2.reverse();

      // The parameter is flipped to match the reversed edge direction; for example, 0.3 becomes
      // 0.7.
      d_tloc = 1.0 - d_tloc;
    }
  }
}
