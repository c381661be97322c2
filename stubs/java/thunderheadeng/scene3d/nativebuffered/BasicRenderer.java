/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): a render layer drawing scenes (or other renderables) with a camera. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BasicRenderer implements IRenderable {
    private final Camera d_camera;
    private final List<IRenderable> d_items = new ArrayList<>();

    public BasicRenderer() {
        d_camera = null;
    }

    public BasicRenderer(ModelScene scene) {
        d_camera = null;
        d_items.add(scene);
    }

    public BasicRenderer(Camera camera, IRenderable[] items) {
        d_camera = camera;
        d_items.addAll(Arrays.asList(items));
    }

    /** The camera given at construction (null: each scene's own). */
    public Camera getCamera() {
        return d_camera;
    }

    public synchronized void clear() {
        d_items.clear();
    }

    public synchronized void add(IRenderable item) {
        d_items.add(item);
    }

    public synchronized List<IRenderable> getItems() {
        return new ArrayList<>(d_items);
    }
}
