/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): display of the world origin. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

public class OriginDisp implements IRenderable {
    private Color d_color = Color.WHITE;

    public OriginDisp() {
    }

    public void setColor(Color c) { d_color = c; }
    public Color getColor() { return d_color; }
}
