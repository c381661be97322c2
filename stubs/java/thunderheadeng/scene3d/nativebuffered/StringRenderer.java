/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): a string shown at a world location. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;

public class StringRenderer implements IDisplayable {
    private TextRenderer d_renderer;
    private boolean d_visible = true;
    private Point3d d_loc = new Point3d();
    private Point3d d_leaderLoc;
    private String d_text = "";

    public StringRenderer() {
    }

    public void setRenderer(TextRenderer r) { d_renderer = r; }
    public TextRenderer getRenderer() { return d_renderer; }
    public void setVisible(boolean visible) { d_visible = visible; }
    public boolean isVisible() { return d_visible; }

    /** leaderLoc: where a leader line points to (null: none). */
    public void setLocation(Point3d loc, Point3d leaderLoc) {
        d_loc = new Point3d(loc);
        d_leaderLoc = leaderLoc != null ? new Point3d(leaderLoc) : null;
    }

    public Point3d getLocation() { return new Point3d(d_loc); }
    public void setString(String s) { d_text = s != null ? s : ""; }
    public String getString() { return d_text; }
}
