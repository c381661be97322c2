/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): editable material attributes. */
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.EnumMap;

public class MatAttrs implements IMatAttrs, Cloneable {
    private static final long serialVersionUID = 1L;

    private EnumMap<MatChannel, Color> d_colors = new EnumMap<>(MatChannel.class);
    private EnumMap<MatChannel, Texture> d_textures = new EnumMap<>(MatChannel.class);
    private EnumMap<MatChannel, Double> d_fades = new EnumMap<>(MatChannel.class);

    public MatAttrs() {
        d_colors.put(MatChannel.DIFFUSE, Color.WHITE);
    }

    public MatAttrs(Color diffuse, Texture diffuseTex, double diffuseFade) {
        setColor(MatChannel.DIFFUSE, diffuse);
        setTexture(MatChannel.DIFFUSE, diffuseTex);
        setFade(MatChannel.DIFFUSE, diffuseFade);
    }

    public void setColor(MatChannel chn, Color c) {
        if (c == null)
            d_colors.remove(chn);
        else
            d_colors.put(chn, c);
    }

    public void setTexture(MatChannel chn, Texture tex) {
        if (tex == null)
            d_textures.remove(chn);
        else
            d_textures.put(chn, tex);
    }

    public void setFade(MatChannel chn, double fade) {
        d_fades.put(chn, fade);
    }

    @Override
    public Texture getTexture(MatChannel chn) {
        return d_textures.get(chn);
    }

    @Override
    public Color getColor(MatChannel chn) {
        return d_colors.get(chn);
    }

    @Override
    public double getFade(MatChannel chn) {
        Double f = d_fades.get(chn);
        return f != null ? f : 1.0;
    }

    @Override
    public MatAttrs clone() {
        try {
            MatAttrs c = (MatAttrs) super.clone();
            c.d_colors = new EnumMap<>(d_colors);
            c.d_textures = new EnumMap<>(d_textures);
            c.d_fades = new EnumMap<>(d_fades);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "MatAttrs[colors=" + d_colors + ", textures=" + d_textures + ", fades=" + d_fades + "]";
    }
}
