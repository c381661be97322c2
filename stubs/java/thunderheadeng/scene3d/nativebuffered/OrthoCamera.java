/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): orthographic camera; the frustum is the world height of the view. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public class OrthoCamera extends Camera {
    public static class FrustumRecord implements CameraRecord.IFrustumRecord {
        private static final long serialVersionUID = 1L;

        public final double worldHeight;

        public FrustumRecord(double worldHeight) {
            this.worldHeight = worldHeight;
        }
    }

    public OrthoCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double worldHeight) {
        super(loc, ref, up, near, far, worldHeight);
    }

    private OrthoCamera(State shared) {
        super(shared);
    }

    public double getWorldHeight() {
        return d_state.frustum;
    }

    public void setWorldHeight(double h) {
        if (h > 0 && !Double.isInfinite(h))
            d_state.frustum = h;
    }

    @Override
    public Camera createCopyCam() {
        return new OrthoCamera(d_state);
    }

    @Override
    protected CameraRecord.IFrustumRecord createFrustumRecord() {
        return new FrustumRecord(d_state.frustum);
    }

    @Override
    protected void applyFrustumRecord(CameraRecord.IFrustumRecord rec) {
        if (rec instanceof FrustumRecord)
            setWorldHeight(((FrustumRecord) rec).worldHeight);
    }

    @Override
    protected double[] halfExtentsAt(double dist, double aspect) {
        double hh = d_state.frustum / 2;
        return new double[] {hh * aspect, hh};
    }

    @Override
    protected double depthToDist(double depth) {
        double near = effNear();
        return near + depth * (effFar() - near);
    }

    @Override
    protected double distToDepth(double dist) {
        double near = effNear();
        return (dist - near) / (effFar() - near);
    }

    @Override
    protected void fit(AABox bounds, double aspect) {
        double[] e = viewExtents(bounds);
        shiftView((e[0] + e[1]) / 2, (e[2] + e[3]) / 2);
        double w = e[1] - e[0], h = e[3] - e[2];
        setWorldHeight(Math.max(Math.max(h, w / aspect) * 1.1, 1e-6));
        // put the eye well in front of everything (objects added later above the bounds stay in view), inside the clip range
        double range = effFar() - effNear();
        double back = Math.max(-e[4] + Math.max(1.0, 0.05 * (e[5] - e[4])), Math.min(0.5 * range, 1000.0)) + effNear();
        if (back + e[5] > effFar())
            back = Math.max(-e[4] + effNear(), effFar() - e[5]);
        Point3d loc = new Point3d(d_state.ref);
        loc.scaleAdd(-back, getForward(), loc);
        d_state.loc = loc;
        d_state.zoom = 1;
        d_state.zoomLoc.set(0, 0);
    }
}
