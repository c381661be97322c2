/*
 * Adds nothing to Ellipse; reading and conversion are inherited.
 */
package merlin.legacy.v0013.data.geom;

public class Circle extends Ellipse {
  static final long serialVersionUID = 1L;
}
