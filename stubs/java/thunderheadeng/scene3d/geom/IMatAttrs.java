/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): colour, texture and fade per material channel; stored in model files. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;

public interface IMatAttrs extends Serializable {
    Texture getTexture(MatChannel chn);

    Color getColor(MatChannel chn);

    /** Blend of texture over colour, 0..1. */
    double getFade(MatChannel chn);
}
