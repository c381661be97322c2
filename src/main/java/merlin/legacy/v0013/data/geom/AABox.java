/*
 * Deserialized axis-aligned box that converts into an AABoxGeom. It builds one face property per
 * side from per-side colors in the metadata, falling back to the general GeomMeta.COLOR entry.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple4f;

import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.HashPool;

public class AABox extends AGeom {
  static final long serialVersionUID = 1L;

  // colors for sides
  public static final Integer COLOR_MINX = 100;
  public static final Integer COLOR_MAXX = 101;
  public static final Integer COLOR_MINY = 102;
  public static final Integer COLOR_MAXY = 103;
  public static final Integer COLOR_MINZ = 104;
  public static final Integer COLOR_MAXZ = 105;

  /**
   * The order of this array fixes the order in which the six face props are added in convertProps.
   */
  private static final Serializable[] s_colorKeys = new Serializable[] { COLOR_MINX, COLOR_MAXX, COLOR_MINY, COLOR_MAXY, COLOR_MINZ, COLOR_MAXZ };

  // members
  public thunderheadeng.geometry.AABox d_box;
  public Point3d center;

  @Override
  protected thunderheadeng.geometry.objs.IGeom convertGeom() {
    return new AABoxGeom(d_box);
  }

  @Override
  protected IPropsSrc convertProps(HashPool<IPrimProps> propPool, thunderheadeng.geometry.objs.IGeom geom) {
    // Unlike the base convertProps, this path requires metadata to be present.
    assert d_meta != null;
    Color def = d_meta.get(GeomMeta.COLOR);
    PropsBuilder props = new PropsBuilder();
    for (int i = 0; i < s_colorKeys.length; i++) {
      Tuple4f c = d_meta.get(s_colorKeys[i]);
      // Tuple components go to Color's float constructor, so each must lie in 0..1. For example,
      // if only COLOR_MAXZ is set, the other five sides take the default, which may itself be
      // null.
      Color col = c != null ? new Color(c.x, c.y, c.z, c.w) : def;
      // each color is a separate face prop
      props.add(propPool.getExisting(new IPrimProps.Face(col, null, 0)));
    }

    return props.finalizeProps();
  }
}
