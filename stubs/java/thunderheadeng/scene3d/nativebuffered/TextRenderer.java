/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): text style shared by string displays. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

public class TextRenderer {
    private float d_fontSize = 12f;
    private boolean d_leader;
    private int d_mode;
    private int d_renderType;
    private int[] d_padding = {0, 0, 0, 0};
    private Color d_fontColor = Color.WHITE;

    public TextRenderer() {
    }

    public void setFontSize(float size) { d_fontSize = size; }
    public float getFontSize() { return d_fontSize; }
    public void setLeaderEnabled(boolean enabled) { d_leader = enabled; }
    public void setMode(int mode) { d_mode = mode; }
    public void setRenderType(int type) { d_renderType = type; }
    public void setPadding(int[] padding) { d_padding = padding.clone(); }
    public void setFontColor(Color c) { d_fontColor = c; }
    public Color getFontColor() { return d_fontColor; }
}
