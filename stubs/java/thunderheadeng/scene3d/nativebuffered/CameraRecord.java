/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): the stored state of a camera (location, target, up, 2D zoom, clip planes and frustum). */
package thunderheadeng.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CameraRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Frustum part of a record: OrthoCamera.FrustumRecord or PerspectiveCamera.FrustumRecord. */
    public interface IFrustumRecord extends Serializable {
    }

    public final Point3d loc;
    public final Point3d ref;
    public final Vector3d up;
    /** Image zoom factor (1 = none) about zoomLoc (normalised device coordinates). */
    public final double zoom;
    public final Point2d zoomLoc;
    public final double near;
    public final double far;
    public final IFrustumRecord frustum;

    public CameraRecord(Point3d loc, Point3d ref, Vector3d up, double zoom, Point2d zoomLoc, double near, double far, IFrustumRecord frustum) {
        this.loc = loc != null ? new Point3d(loc) : null;
        this.ref = ref != null ? new Point3d(ref) : null;
        this.up = up != null ? new Vector3d(up) : null;
        this.zoom = zoom;
        this.zoomLoc = zoomLoc != null ? new Point2d(zoomLoc) : null;
        this.near = near;
        this.far = far;
        this.frustum = frustum;
    }

    @Override
    public String toString() {
        return "CameraRecord[loc=" + loc + ", ref=" + ref + ", up=" + up + ", zoom=" + zoom + ", frustum=" + frustum + "]";
    }
}
