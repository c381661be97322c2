/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): colour-scheme keys of the scene's tool drawing. */
package thunderheadeng.scene3d;

public final class SceneColors {
    public static final String TOOL_COLOR = "scene3d.ToolColor";
    public static final String TOOL_GUIDES_COLOR = "scene3d.ToolGuidesColor";
    public static final String SNAP_POINT_COLOR = "scene3d.SnapPointColor";

    private SceneColors() {
    }
}
