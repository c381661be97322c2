/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): displays the geometry of a source (state only). */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

public class GeomDisplay implements ISceneObject {
    private final INativeDisplayProps d_props;
    private IDisplayableGeomSrc d_src;
    private boolean d_visible = true;
    private boolean d_selected;

    public GeomDisplay(INativeDisplayProps props, IDisplayableGeomSrc src) {
        d_props = props;
        d_src = src;
    }

    public INativeDisplayProps getProps() { return d_props; }
    public IDisplayableGeomSrc getSource() { return d_src; }
    public void setSource(IDisplayableGeomSrc src) { d_src = src; }

    /** The source changed; nothing is cached here. */
    public void update() {
    }

    public void setVisible(boolean visible) { d_visible = visible; }
    public boolean isVisible() { return d_visible; }
    public void setSelected(boolean selected) { d_selected = selected; }
    public boolean isSelected() { return d_selected; }

    public IDisplayable[] getDisplayObjs() {
        return new IDisplayable[] {this};
    }
}
