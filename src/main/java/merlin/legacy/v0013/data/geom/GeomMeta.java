/*
 * Declares the serializable metadata key constants for geometry, with the general keys numbered
 * from zero.
 */
package merlin.legacy.v0013.data.geom;

import thunderheadeng.util.MetaPool;

/** the meta data keys for geometry */
public class GeomMeta extends MetaPool {
  static final long serialVersionUID = -8683912695739621918L;

  // general keys
  public static final Integer COLOR = 0;
  public static final Integer VISIBLE = 1;
  public static final Integer LINE_WIDTH = 2;
  public static final Integer POINT_SIZE = 3;

  /**
   * Unlike the boxed keys above, this is a primitive int, set well above them.
   */
  public static final int EXTENDED = 100;
}
