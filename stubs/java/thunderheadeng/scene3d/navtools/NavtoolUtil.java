/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): camera navigation maths (orbit, pan, zoom, fit a box) and the composite navigation tool. */
package thunderheadeng.scene3d.navtools;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.View;

public final class NavtoolUtil {
    /** Radians of rotation per pixel of mouse motion. */
    static final double ORBIT_RAD_PER_PX = 0.01;

    private NavtoolUtil() {
    }

    public static CompositeFunc newCompositeNav3DTool(IToolFunction orbit, IToolFunction zoom, IToolFunction drag, SelectionFunc sel) {
        return new CompositeFunc(orbit, drag, zoom, sel);
    }

    private static Vector3d rotate(Vector3d v, Vector3d axis, double angle) {
        Matrix3d m = new Matrix3d();
        m.set(new AxisAngle4d(axis, angle));
        Vector3d r = new Vector3d(v);
        m.transform(r);
        return r;
    }

    /** Orbits the camera about its reference point: dx turns about world Z, dy tilts about the view's right axis. */
    public static void orbit(Camera cam, double dxPx, double dyPx) {
        Point3d ref = cam.getRef();
        Vector3d off = new Vector3d();
        off.sub(cam.getLocation(), ref);
        Vector3d up = cam.getTrueUp();
        Vector3d z = new Vector3d(0, 0, 1);
        off = rotate(off, z, -dxPx * ORBIT_RAD_PER_PX);
        up = rotate(up, z, -dxPx * ORBIT_RAD_PER_PX);
        Vector3d right = new Vector3d();
        right.cross(up, off);
        if (right.lengthSquared() > 1e-24) {
            right.normalize();
            Vector3d off2 = rotate(off, right, -dyPx * ORBIT_RAD_PER_PX);
            Vector3d up2 = rotate(up, right, -dyPx * ORBIT_RAD_PER_PX);
            off = off2;
            up = up2;
        }
        Point3d loc = new Point3d(ref);
        loc.add(off);
        cam.set(loc, ref, up);
    }

    /** Moves the camera so that the scene follows the mouse by the given pixels. */
    public static void pan(View view, double dxPx, double dyPx) {
        Camera cam = view.getCamera();
        double s = view.screenToWorld(1.0, cam.getRef());
        Vector3d off = new Vector3d();
        off.scaleAdd(-dxPx * s, cam.getRight(), off);
        off.scaleAdd(dyPx * s, cam.getTrueUp(), off);
        Point3d loc = cam.getLocation(), ref = cam.getRef();
        loc.add(off);
        ref.add(off);
        cam.set(loc, ref, cam.getUp());
    }

    /** Zooms by a factor (&gt; 1 zooms in) keeping the world point under the screen point fixed (about the centre if null). */
    public static void zoom(View view, double factor, Point2d about) {
        if (!(factor > 0) || Double.isInfinite(factor))
            return;
        Camera cam = view.getCamera();
        Point2d c = about != null ? about : new Point2d(view.getWidth() / 2.0, view.getHeight() / 2.0);
        Point3d before = onRefPlane(view, c);
        if (cam instanceof OrthoCamera) {
            OrthoCamera oc = (OrthoCamera) cam;
            oc.setWorldHeight(oc.getWorldHeight() / factor);
        } else {
            Point3d loc = cam.getLocation(), ref = cam.getRef();
            Vector3d off = new Vector3d();
            off.sub(loc, ref);
            off.scale(1.0 / factor);
            loc.add(ref, off);
            cam.set(loc, ref, cam.getUp());
        }
        Point3d after = onRefPlane(view, c);
        if (before != null && after != null) {
            Vector3d d = new Vector3d();
            d.sub(before, after);
            Point3d loc = cam.getLocation(), ref = cam.getRef();
            loc.add(d);
            ref.add(d);
            cam.set(loc, ref, cam.getUp());
        }
    }

    /** Fits the view onto the screen rectangle a-b. */
    public static void zoomBox(View view, Point2d a, Point2d b) {
        double w = Math.abs(a.x - b.x), h = Math.abs(a.y - b.y);
        if (w < 2 || h < 2)
            return;
        Point2d centre = new Point2d((a.x + b.x) / 2, (a.y + b.y) / 2);
        Point2d screenCentre = new Point2d(view.getWidth() / 2.0, view.getHeight() / 2.0);
        pan(view, screenCentre.x - centre.x, screenCentre.y - centre.y);
        zoom(view, Math.min(view.getWidth() / w, view.getHeight() / h), null);
    }

    /** The point under a screen position on the camera reference plane. */
    static Point3d onRefPlane(View view, Point2d sc) {
        Camera cam = view.getCamera();
        Point3d a = view.screenToWorld(new Point3d(sc.x, sc.y, 0));
        Point3d b = view.screenToWorld(new Point3d(sc.x, sc.y, 1));
        Vector3d dir = new Vector3d();
        dir.sub(b, a);
        Vector3d f = cam.getForward();
        double den = dir.dot(f);
        if (Math.abs(den) < 1e-12)
            return null;
        Vector3d r = new Vector3d();
        r.sub(cam.getRef(), a);
        double t = r.dot(f) / den;
        Point3d p = new Point3d(a);
        p.scaleAdd(t, dir, p);
        return p;
    }
}
