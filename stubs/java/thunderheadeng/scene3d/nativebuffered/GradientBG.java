/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): a vertical two-colour gradient background layer. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

public class GradientBG implements IRenderable {
    private final int d_mode;
    private final int d_dir;
    private final float d_split;
    private Color d_top = Color.DARK_GRAY;
    private Color d_bottom = Color.GRAY;

    public GradientBG(int mode, int dir, float split) {
        d_mode = mode;
        d_dir = dir;
        d_split = split;
    }

    public void setColors(Color top, Color bottom) {
        d_top = top;
        d_bottom = bottom;
    }

    public Color getTopColor() {
        return d_top;
    }

    public Color getBottomColor() {
        return d_bottom;
    }
}
