/*
 * Deserialized planar filled area whose transient Area is written and read by ShapeUtil in
 * serializeGeom and deserializeGeom. changedEvt follows each read.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Area;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.geometry.ShapeUtil;

public class FilledShape extends PlanarGeom<Area> {
  static final long serialVersionUID = 1L;

  // members
  public transient Area d_area;

  @Override
  public Area getShape() {
    return d_area;
  }

  @Override
  protected void serializeGeom(ObjectOutputStream oos) throws IOException {
    ShapeUtil.writeShape(oos, d_area);
  }

  @Override
  protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // The stored shape must be an Area, or the cast throws ClassCastException.
    d_area = (Area) ShapeUtil.readShape(ois);
    changedEvt();
  }
}
