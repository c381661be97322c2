/* Stand-in for the vendor's legacy thunderheadeng scene3d material (not available): a material of pre-3.2 model files; converts to MatAttrs. */
package thunderheadeng.legacy.v10.scene3d.geom;

import java.awt.Color;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;

public class DefMaterial implements IMaterial, IMatAttrs {
    private static final long serialVersionUID = 1L;

    private Color d_color = Color.WHITE;
    private Texture d_texture;
    private double d_fade = 1.0;

    public DefMaterial() {
    }

    public DefMaterial(Color color, Texture texture, double fade) {
        d_color = color;
        d_texture = texture;
        d_fade = fade;
    }

    @Override
    public IMatAttrs getAttributes() {
        return this;
    }

    @Override
    public Texture getTexture(MatChannel chn) {
        return chn == MatChannel.DIFFUSE ? d_texture : null;
    }

    @Override
    public Color getColor(MatChannel chn) {
        return chn == MatChannel.DIFFUSE ? d_color : null;
    }

    @Override
    public double getFade(MatChannel chn) {
        return d_fade;
    }

    public IMatAttrs toMatAttrs() {
        return new MatAttrs(d_color, d_texture, d_fade);
    }
}
