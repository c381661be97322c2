/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): the main camera of a scene shown in a render component.
   Screen coordinates are Swing pixels of the component (x right, y down) plus a depth z in [0,1], 0 = near plane, 1 = far plane. */
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Component;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Box3d;

public class View {
    private final Component d_comp;
    private final ModelScene d_scene;

    public View(RenderComponent comp, ModelScene scene) {
        this((Component) comp, scene);
    }

    public View(Component comp, ModelScene scene) {
        d_comp = comp;
        d_scene = scene;
    }

    public Camera getCamera() {
        return d_scene.getCamera();
    }

    public ModelScene getScene() {
        return d_scene;
    }

    public int getWidth() {
        return d_comp != null && d_comp.getWidth() > 0 ? d_comp.getWidth() : 1;
    }

    public int getHeight() {
        return d_comp != null && d_comp.getHeight() > 0 ? d_comp.getHeight() : 1;
    }

    private double aspect() {
        return (double) getWidth() / getHeight();
    }

    public Point3d screenToWorld(Point3d sc) {
        return screenToWorld(sc, sc.z);
    }

    public Point3d screenToWorld(Point3d sc, double depth) {
        double nx = 2.0 * sc.x / getWidth() - 1.0;
        double ny = 1.0 - 2.0 * sc.y / getHeight();
        return getCamera().unproject(nx, ny, depth, aspect());
    }

    public Point3d worldToScreen(Point3d world) {
        Point3d n = getCamera().project(world, aspect());
        return new Point3d((n.x + 1.0) * 0.5 * getWidth(), (1.0 - n.y) * 0.5 * getHeight(), n.z);
    }

    /** World length covered by the given number of pixels at a world point. */
    public double screenToWorld(double pixels, Point3d at) {
        Camera cam = getCamera();
        Vector3d v = new Vector3d();
        v.sub(at, cam.getLocation());
        double dist = Math.max(v.dot(cam.getForward()), 1e-9);
        double hh = cam.halfExtentsAt(dist, aspect())[1];
        return pixels * 2.0 * hh / (getHeight() * cam.getZoom());
    }

    /** The view volume: the screen rectangle between the near and far planes. */
    public Box3d getFrustum() {
        double w = getWidth(), h = getHeight();
        Point3d[] c = new Point3d[8];
        double[][] xy = {{0, 0}, {w, 0}, {w, h}, {0, h}};
        for (int i = 0; i < 4; ++i) {
            c[i] = screenToWorld(new Point3d(xy[i][0], xy[i][1], 0));
            c[i + 4] = screenToWorld(new Point3d(xy[i][0], xy[i][1], 1));
        }
        return new Box3d(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
    }
}
