/*
 * Chooses snapping for point picks. An orthographic camera looking straight along +Z or -Z gets
 * one filtered pass that skips grid snappers. Every other camera gets any snap mode with no
 * filter.
 */
package merlin.mv.tools;

import javax.vecmath.Vector3d;

import merlin.mv.Snappers.GridSnapper;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public abstract class ZPickListener implements IPointPickListener {
    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool ct) {
        Camera cam = ct.getView().getCamera();

        if (cam instanceof OrthoCamera) {
            // Each component is compared with tolerance 1e-6 after normalizing, so a slightly
            // tilted view falls through to the default case.
            Vector3d viewVecNorm = Util3D.normalize(cam.getViewVector());

            if (viewVecNorm.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6) ||
                    viewVecNorm.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6)) {
                // use custom filter to ignore grid snapping
                return new Pair(SnapMode.FILTERED_ONE_PASS, new IgnoreSnapGridFilter());
            }
        }

        // default case
        return new Pair(SnapMode.ANY, null);
    }

    /**
     * Rejects GridSnapper and any subclass of it, because the check uses isAssignableFrom rather
     * than equality.
     */
    private static class IgnoreSnapGridFilter extends DefaultFilter {
        @Override
        public boolean acceptPickObjType(Class objType) {
            // ignore grid snapping in this case
            return !GridSnapper.class.isAssignableFrom(objType);
        }
    }
}
