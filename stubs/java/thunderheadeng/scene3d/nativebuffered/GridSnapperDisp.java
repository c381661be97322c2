/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): display of the snap grid. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

public class GridSnapperDisp implements IRenderable {
    private double d_spacing;
    private Color d_major = Color.GRAY;
    private Color d_minor = Color.DARK_GRAY;

    public GridSnapperDisp(double spacing) {
        d_spacing = spacing;
    }

    public void setSpacing(double spacing) { d_spacing = spacing; }
    public double getSpacing() { return d_spacing; }

    public void setColors(Color major, Color minor) {
        d_major = major;
        d_minor = minor;
    }
}
