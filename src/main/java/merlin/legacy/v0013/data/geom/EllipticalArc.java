/*
 * Deserialized elliptical arc, stored as six doubles: the bounds minX, minY, width and height,
 * then the start angle and the angular extent.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class EllipticalArc extends AOutlinedShape<Arc2D> {
  static final long serialVersionUID = 1L;

  // members
  public transient Arc2D d_arc;

  @Override
  public Arc2D getShape() {
    return d_arc;
  }

  @Override
  protected void serializeGeom(ObjectOutputStream oos) throws IOException {
    oos.writeDouble(d_arc.getMinX());
    oos.writeDouble(d_arc.getMinY());
    oos.writeDouble(d_arc.getWidth());
    oos.writeDouble(d_arc.getHeight());
    oos.writeDouble(d_arc.getAngleStart());
    oos.writeDouble(d_arc.getAngleExtent());
  }

  @Override
  protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // Arguments are read left to right in written order. The closure type is not stored, so every
    // arc is rebuilt as Arc2D.OPEN.
    d_arc = new Arc2D.Double(ois.readDouble(),
        ois.readDouble(),
        ois.readDouble(),
        ois.readDouble(),
        ois.readDouble(),
        ois.readDouble(),
        Arc2D.OPEN);
    changedEvt();
  }
}
