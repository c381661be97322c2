/*
 * Deserialized ellipse whose transient Ellipse2D.Double is stored as four doubles: minX, minY,
 * width and height. serializeGeom writes them and deserializeGeom reads them back.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Ellipse extends AOutlinedShape<Ellipse2D> {
  static final long serialVersionUID = 1L;

  // members
  public transient Ellipse2D.Double d_ellipse;

  @Override
  public Ellipse2D getShape() {
    return d_ellipse;
  }

  @Override
  protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    // Java evaluates constructor arguments left to right, so the reads take the doubles in written
    // order. changedEvt is called only once the shape exists.
    d_ellipse = new Ellipse2D.Double(ois.readDouble(), ois.readDouble(), ois.readDouble(), ois.readDouble());
    changedEvt();
  }

  @Override
  protected void serializeGeom(ObjectOutputStream oos) throws IOException {
    oos.writeDouble(d_ellipse.getMinX());
    oos.writeDouble(d_ellipse.getMinY());
    oos.writeDouble(d_ellipse.getWidth());
    oos.writeDouble(d_ellipse.getHeight());
  }
}
