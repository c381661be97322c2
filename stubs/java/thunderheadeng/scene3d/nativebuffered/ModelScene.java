/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): a scene: the camera, drawing options and the displayed objects (kept in lists; nothing is drawn natively). */
package thunderheadeng.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.ConvexHull;

public class ModelScene implements IRenderable {
    private SceneRenderOptions d_drawProps = new SceneRenderOptions();
    private Camera d_camera;
    private final List<IDisplayable> d_objects = new ArrayList<>();
    private final List<ISceneObject> d_sceneObjects = new ArrayList<>();
    private final List<IRenderable> d_renderables = new ArrayList<>();
    private final List<ConvexHull> d_cullBoxes = new ArrayList<>();
    private Matrix4d d_transform;
    private boolean d_immediate;

    public ModelScene() {
    }

    public SceneRenderOptions getDrawProps() { return d_drawProps; }
    public void setDrawProps(SceneRenderOptions props) { d_drawProps = props; }

    public Camera getCamera() { return d_camera; }
    public void setCamera(Camera cam) { d_camera = cam; }

    public synchronized void addObjects(IDisplayable... objs) { addObjects(Arrays.asList(objs)); }

    public synchronized void addObjects(Collection<? extends IDisplayable> objs) {
        for (IDisplayable o : objs) {
            if (o != null && !d_objects.contains(o))
                d_objects.add(o);
        }
    }

    public synchronized void removeObjects(IDisplayable... objs) { removeObjects(Arrays.asList(objs)); }

    /** Takes the objects out of the scene however they were added (displayables, scene objects or renderables). */
    public synchronized void removeObjects(Collection<? extends IDisplayable> objs) {
        d_objects.removeAll(objs);
        d_sceneObjects.removeAll(objs);
        d_renderables.removeAll(objs);
    }

    public synchronized void removeAllObjects() {
        d_objects.clear();
        d_sceneObjects.clear();
    }

    public synchronized void addSceneObjects(ISceneObject... objs) {
        for (ISceneObject o : objs) {
            if (o != null && !d_sceneObjects.contains(o))
                d_sceneObjects.add(o);
        }
    }

    public synchronized void removeSceneObjects(ISceneObject... objs) { d_sceneObjects.removeAll(Arrays.asList(objs)); }

    public synchronized void addRenderableObjects(IRenderable... objs) {
        for (IRenderable o : objs) {
            if (o != null && !d_renderables.contains(o))
                d_renderables.add(o);
        }
    }

    public synchronized void removeRenderableObjects(IRenderable... objs) { d_renderables.removeAll(Arrays.asList(objs)); }

    /** Snapshot of the displayed objects (displayables and scene objects). */
    public synchronized List<IDisplayable> getObjects() {
        List<IDisplayable> rv = new ArrayList<>(d_objects);
        rv.addAll(d_sceneObjects);
        return rv;
    }

    public synchronized List<IRenderable> getRenderables() { return new ArrayList<>(d_renderables); }

    public void forceImmediate(boolean immediate) { d_immediate = immediate; }
    public boolean isImmediate() { return d_immediate; }

    public void setTransform(Matrix4d m) { d_transform = m != null ? new Matrix4d(m) : null; }
    public Matrix4d getTransform() { return d_transform != null ? new Matrix4d(d_transform) : null; }

    public synchronized void addCullBox(ConvexHull box) { d_cullBoxes.add(box); }
    public synchronized void removeCullBox(ConvexHull box) { d_cullBoxes.remove(box); }
}
