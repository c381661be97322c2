/*
 * Base for the egress components below: each subclass's fromLegacy builds a new component and
 * passes it through the helper here, which copies the shared color and visibility onto it.
 */
package merlin.legacy.v0009;

import java.awt.Color;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

public abstract class AEgressComp extends NamedMerlinObj implements Serializable {
  static final long serialVersionUID = 1L;

  // members
  public boolean d_visible = true;
  public Color d_color = null;

  // methods
  public abstract IEgressComp fromLegacy();

  /**
   * Returns conv itself, so a subclass can return this call directly.
   */
  protected <T extends merlin.data.egress.geom.AEgressComp> T fromLegacy(T conv) {
    conv.setColor(d_color);
    conv.setVisible(d_visible);
    return conv;
  }
}
