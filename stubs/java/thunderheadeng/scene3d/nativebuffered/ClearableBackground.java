/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): a layer that clears colour and/or depth. */
package thunderheadeng.scene3d.nativebuffered;

public class ClearableBackground implements IRenderable {
    public final boolean clearColor;
    public final boolean clearDepth;

    public ClearableBackground(boolean clearColor, boolean clearDepth) {
        this.clearColor = clearColor;
        this.clearDepth = clearDepth;
    }
}
