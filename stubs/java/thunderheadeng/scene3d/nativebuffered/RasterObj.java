/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): an image placed in 3D by a transform (state only). */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;

import javax.vecmath.Matrix4d;

public class RasterObj implements IDisplayable {
    private NativeImageMgr.NativeImage d_image;
    private Matrix4d d_xform = new Matrix4d();
    private Color d_color = Color.WHITE;
    private boolean d_visible = true;
    private boolean d_selected;
    private int d_paused;

    public RasterObj() {
        d_xform.setIdentity();
    }

    public NativeImageMgr.NativeImage getImage() { return d_image; }
    public void setImage(NativeImageMgr.NativeImage image) { d_image = image; }
    public Matrix4d getTransform() { return new Matrix4d(d_xform); }
    public void setTransform(Matrix4d m) { d_xform = m != null ? new Matrix4d(m) : new Matrix4d(); }
    public Color getColor() { return d_color; }
    public void setColor(Color c) { d_color = c; }
    public void setVisible(boolean visible) { d_visible = visible; }
    public boolean isVisible() { return d_visible; }
    public void setSelected(boolean selected) { d_selected = selected; }
    public boolean isSelected() { return d_selected; }
    public void pauseUpdates() { ++d_paused; }
    public void resumeUpdates() { if (d_paused > 0) --d_paused; }
}
