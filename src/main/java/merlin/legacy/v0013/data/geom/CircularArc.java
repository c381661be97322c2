/*
 * Adds nothing to EllipticalArc; reading and conversion are inherited.
 */
package merlin.legacy.v0013.data.geom;

public class CircularArc extends EllipticalArc {
  static final long serialVersionUID = 1L;
}
