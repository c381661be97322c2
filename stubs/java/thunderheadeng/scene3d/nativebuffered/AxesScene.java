/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): the small orientation-axes layer that follows a base camera. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

public class AxesScene implements IRenderable {
    private Color d_background = Color.BLACK;
    private Color d_axis = Color.WHITE;
    private Color d_box = Color.GRAY;
    private Color d_text = Color.WHITE;
    private Camera d_base;

    public AxesScene() {
    }

    public void setBackgroundColor(Color c) { d_background = c; }
    public void setAxisColor(Color c) { d_axis = c; }
    public void setBoxColor(Color c) { d_box = c; }
    public void setTextColor(Color c) { d_text = c; }
    public void setBaseCamera(Camera cam) { d_base = cam; }
    public Camera getBaseCamera() { return d_base; }
}
