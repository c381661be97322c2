/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): the stack of render layers of a render surface (drawn bottom to top). */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.List;

public class OverlayLayout {
    /** A layer and its placement: sizePx &lt;= 0 fills the surface, else a square of that size at fraction (x, y) of the surface. */
    public static class Entry {
        public final IRenderable layer;
        public final int sizePx;
        public final float x;
        public final float y;

        Entry(IRenderable layer, int sizePx, float x, float y) {
            this.layer = layer;
            this.sizePx = sizePx;
            this.x = x;
            this.y = y;
        }
    }

    private final List<Entry> d_layers = new ArrayList<>();

    public OverlayLayout() {
    }

    public void add(IRenderable layer) {
        add(layer, 0, 0f, 0f);
    }

    public void add(IRenderable layer, int sizePx, float x, float y) {
        d_layers.add(new Entry(layer, sizePx, x, y));
    }

    public List<Entry> getLayers() {
        return new ArrayList<>(d_layers);
    }
}
