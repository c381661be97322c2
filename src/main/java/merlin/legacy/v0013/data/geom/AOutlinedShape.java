/*
 * Intermediate level between PlanarGeom and the outlined shapes, with no behavior of its own.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

public abstract class AOutlinedShape<ShapeT extends Shape> extends PlanarGeom<ShapeT> {
  private static final long serialVersionUID = 1L;
}
