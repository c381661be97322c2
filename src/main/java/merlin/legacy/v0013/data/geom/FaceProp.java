/*
 * Serializable holder for a single face color.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

public class FaceProp implements Serializable {
  static final long serialVersionUID = 1L;

  // members
  public Color color;
}
