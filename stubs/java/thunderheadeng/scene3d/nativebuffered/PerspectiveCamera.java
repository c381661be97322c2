/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): perspective camera with a vertical field of view. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public class PerspectiveCamera extends Camera {
    public static class FrustumRecord implements CameraRecord.IFrustumRecord {
        private static final long serialVersionUID = 1L;

        /** Vertical field of view in radians. */
        public final double fov;

        public FrustumRecord(double fov) {
            this.fov = fov;
        }
    }

    /** fovDeg: vertical field of view in degrees. */
    public PerspectiveCamera(Point3d loc, Point3d ref, Vector3d up, double near, double far, double fovDeg) {
        super(loc, ref, up, near, far, Math.toRadians(fovDeg));
    }

    private PerspectiveCamera(State shared) {
        super(shared);
    }

    /** Vertical field of view in radians. */
    public double getFov() {
        return d_state.frustum;
    }

    public void setFov(double fovRad) {
        if (fovRad > 1e-6 && fovRad < Math.PI)
            d_state.frustum = fovRad;
    }

    @Override
    public Camera createCopyCam() {
        return new PerspectiveCamera(d_state);
    }

    @Override
    protected CameraRecord.IFrustumRecord createFrustumRecord() {
        return new FrustumRecord(d_state.frustum);
    }

    @Override
    protected void applyFrustumRecord(CameraRecord.IFrustumRecord rec) {
        if (rec instanceof FrustumRecord)
            setFov(((FrustumRecord) rec).fov);
    }

    @Override
    protected double effNear() {
        return d_state.near > 1e-9 ? d_state.near : 1e-3;
    }

    @Override
    protected double[] halfExtentsAt(double dist, double aspect) {
        double hh = dist * Math.tan(d_state.frustum / 2);
        return new double[] {hh * aspect, hh};
    }

    @Override
    protected double depthToDist(double depth) {
        double n = effNear(), f = effFar();
        return f * n / (f - depth * (f - n));
    }

    @Override
    protected double distToDepth(double dist) {
        double n = effNear(), f = effFar();
        if (Math.abs(dist) < 1e-300)
            return Double.NEGATIVE_INFINITY;
        return f * (dist - n) / (dist * (f - n));
    }

    @Override
    protected void fit(AABox bounds, double aspect) {
        // back off from the centre until every corner lies in the frustum, with the ortho fit's margin
        Point3d c = bounds.getCenter();
        Vector3d r = getRight(), u = getTrueUp(), f = getForward();
        double tanV = Math.tan(d_state.frustum / 2) / 1.1, tanH = tanV * aspect;
        double dist = 1e-6;
        for (Point3d p : bounds.getVerts()) {
            Vector3d v = new Vector3d();
            v.sub(p, c);
            dist = Math.max(dist, Math.max(Math.abs(v.dot(r)) / tanH, Math.abs(v.dot(u)) / tanV) - v.dot(f));
        }
        Point3d loc = new Point3d(c);
        loc.scaleAdd(-dist, f, loc);
        d_state.loc = loc;
        d_state.ref = new Point3d(c);
        d_state.zoom = 1;
        d_state.zoomLoc.set(0, 0);
    }
}
