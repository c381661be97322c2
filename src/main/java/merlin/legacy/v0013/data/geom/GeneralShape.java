/*
 * Deserialized outlined shape of any form. Its transient path is stored as a SerPathIterator
 * object and rebuilt with toPath, followed by changedEvt.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.geometry.SerPathIterator;

public class GeneralShape extends AOutlinedShape<Shape> {
  static final long serialVersionUID = 1L;

  // members
  public transient Shape d_shape;

  @Override
  public Shape getShape() {
    return d_shape;
  }

  @Override
  protected void serializeGeom(ObjectOutputStream oos) throws IOException {
    // A null transform walks the path in its own coordinates.
    SerPathIterator iter = new SerPathIterator(d_shape.getPathIterator(null));
    oos.writeObject(iter);
  }

  @Override
  protected void deserializeGeom(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    SerPathIterator iter = (SerPathIterator) ois.readObject();
    d_shape = iter.toPath();
    changedEvt();
  }
}
