/*
 * Base for deserialized geometry that converts into an ImportedGeom wrapping a DisplayGeom.
 * fromLegacy(propPool) gets the geometry from the subclass's convertGeom, then derives display
 * properties from that geometry and d_meta. Last it applies the stored local-to-world transform
 * and the visibility flag. Each property object goes through propPool.getExisting, and a missing
 * d_meta gives white default properties.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.NamedMerlinObj;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.Meta;

public abstract class AGeom extends NamedMerlinObj implements IGeom, Serializable {
  static final long serialVersionUID = 1L;

  // members
  public boolean d_visible = true;
  public Matrix4d d_localToWorldXform = null;
  /**
   * Source of the color, line width and point size read by convertMeta; it may be null.
   */
  public Meta d_meta;

  // statics
  private static final IPrimProps s_defProps = new IPrimProps.GenericProps(Color.WHITE, null, 1.0, IPrimProps.DEF_STIPPLE, 1.0, 0);
  private static final IPropsSrc s_defPropsSrc = new UniformProps(s_defProps);

  // methods
  protected IPropsSrc convertProps(HashPool<IPrimProps> propPool, thunderheadeng.geometry.objs.IGeom geom) {
    // A bit mask of the primitive kinds present; for example, faces plus edges gives 1|2 = 3.
    int primTypes = getPrimTypes(geom);
    // kludge to get properties to show up for an "empty" geom (aka collection)
    if (primTypes == 0) {
      return DisplayGeom.EMPTY.props;
    } else {
      // A combined mask such as 3 matches no single case in convertMeta, so it yields a
      // GenericProps.
      return convertMetaToSrc(propPool, primTypes);
    }
  }

  protected abstract thunderheadeng.geometry.objs.IGeom convertGeom();

  public ICompElement fromLegacy(HashPool<IPrimProps> propPool) {
    final thunderheadeng.geometry.objs.IGeom geom = convertGeom();
    final IPropsSrc props = convertProps(propPool, geom);
    // The properties depend on the converted geometry, so convertGeom must run first.
    return fromLegacy(new ImportedGeom(getName(), new DisplayGeom(geom, props)));
  }

  protected <T extends IMerlinGeomSrc> T fromLegacy(T conv) {
    // A null or exactly-identity matrix skips the transform. Matrix4d.equals compares entries
    // exactly, so a near-identity matrix is still applied.
    if (d_localToWorldXform != null && !d_localToWorldXform.equals(GeomConstants.IDENTITY4d)) {
      Geometry.transform(conv, d_localToWorldXform);
    }
    conv.setVisible(d_visible);
    return conv;
  }

  protected IPrimProps convertMeta(HashPool<IPrimProps> propPool, int primType, boolean twoSided) {
    if (d_meta == null) {
      return s_defProps;
    }

    Color c = d_meta.get(GeomMeta.COLOR);
    Double lineWidth = d_meta.get(GeomMeta.LINE_WIDTH);
    Double pointSize = d_meta.get(GeomMeta.POINT_SIZE);

    IPrimProps ret;
    // Any value other than the three single bits, including combined masks, gets a generic prop
    // carrying all three metadata values.
    switch (primType) {
      case 4: // vertices
        ret = new IPrimProps.Vertex(c, pointSize);
        break;
      case 2: // edges
        ret = new IPrimProps.Edge(c, lineWidth, IPrimProps.DEF_STIPPLE, 0);
        break;
      case 1: // faces
        // twoSided sets flag 2; otherwise no flags are set.
        int primFlags = twoSided ? 2 : 0;
        ret = new IPrimProps.Face(c, null, primFlags);
        break;
      default:
        ret = new IPrimProps.GenericProps(c, null, lineWidth, IPrimProps.DEF_STIPPLE, pointSize, 0);
    }
    return propPool.getExisting(ret);
  }

  protected IPropsSrc convertMetaToSrc(HashPool<IPrimProps> propPool, int primType) {
    if (d_meta == null) {
      return s_defPropsSrc;
    } else {
      // Always passes twoSided as false, so faces built here never carry flag 2.
      final IPrimProps def = convertMeta(propPool, primType, false);
      return new UniformProps(def);
    }
  }

  protected static int getPrimTypes(thunderheadeng.geometry.objs.IGeom geom) {
    int ret = 0;

    // face, edge and vertex prim type flags
    for (int type : new int[] { 1, 2, 4 }) {
      int count = geom.getNumPrims(type);
      if (count > 0) {
        ret |= type;
      }
    }

    return ret;
  }

}
