/*
 * Mirrors a camera tour to a native counterpart and animates camera 3 of the model view from it.
 * writeNativeData sends the tour's restore object as a rendered script, with its start time set to
 * zero. Each update sends the session time to the native side, reads a camera record back, applies
 * it and returns true.
 */
package merlin.mv.animate.animators;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.InfernoUtil;
import merlin.animate.AnimSession;
import merlin.animate.IAnimator;
import merlin.data.camera.CameraTour;
import merlin.mv.ModelView;

import org.jscience.physics.units.SI;

import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;

public class nbPFCameraScriptAnim extends ANativelyMirrored implements
        IAnimator {
    private final ModelView d_mv;
    private final CameraTour d_tour;

    public nbPFCameraScriptAnim(ModelView mv, CameraTour tour) {
        d_mv = mv;
        d_tour = tour;
        // Fields are assigned first, so they are already set if native construction uses
        // writeNativeData.
        nativeConstructed(resolveNativeClass());
    }

    public Class resolveNativeClass() {
        return nbPFCameraScriptAnim.class;
    }

    public void writeNativeData(INativeStream stream) {
        CameraTour restoreObj = (CameraTour) d_tour.getRestoreObj();
        restoreObj.set(CameraTour.TSTART, new UnitDouble(0.0, SI.SECOND));
        String script = InfernoUtil.render(restoreObj);
        stream.writeString(script);
    }
    
    /**
     * Java evaluates arguments left to right, so the three floats are read as x, y and z in stream
     * order.
     */
    private static Point3d readPoint3d() {
        return new Point3d(
            Native.manager.readFloat(), Native.manager.readFloat(),
            Native.manager.readFloat());
    }
    
    private static Vector3d readVector3d() {
        return new Vector3d(
            Native.manager.readFloat(), Native.manager.readFloat(),
            Native.manager.readFloat());
    }
    
    private static Point2d readPoint2d() {
        return new Point2d(
            Native.manager.readFloat(), Native.manager.readFloat());
    }

    public boolean update(AnimSession session) {
        // The lock spans the native call, the flush and every read of its reply. The reads must
        // follow the order in which the native side writes.
        Native.manager.lockWriteBuffer();
        Native.manager.execMethod(nbPFCameraScriptAnim.class, this,
                                  Method.update.ordinal(),
                                  new Object[] {(float) session.t});
        Native.manager.flush();
        
        // Reads two points, a vector, a float and a 2D point in that order, then a float for the
        // frustum record. The two doubles are fixed at 0.1 and 10000.0.
        CameraRecord cr = new CameraRecord(
            readPoint3d(), readPoint3d(), readVector3d(),
            Native.manager.readFloat(),
            readPoint2d(), 0.1d, 10000.0d,
            new PerspectiveCamera.FrustumRecord(Native.manager.readFloat()));
        
        Native.manager.unlockWriteBuffer();
        d_mv.getCamera(3).apply(cr);
        return true;
    }

    /**
     * The ordinal identifies the native method, so reordering the constants changes which method
     * is called.
     */
    private enum Method {
        update;
    }
}
