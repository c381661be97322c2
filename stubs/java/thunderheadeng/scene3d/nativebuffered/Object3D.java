/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): base of the natively mirrored 3D objects; picks nothing unless a subclass says otherwise. */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

public abstract class Object3D extends ANativelyMirrored implements IPickable {
    @Override
    public Class resolveNativeClass() {
        return getClass();
    }

    @Override
    public void writeNativeData(INativeStream out) {
    }

    @Override
    public void pickPoints(IIsectCollector out, IIsectFilter filter, Point3d start, Point3d end, Vector3d dir, ITest<AABox> pickVolume) {
    }

    @Override
    public void pickBox(IBoxCollector out, IIsectFilter filter, ConvexHull box) {
    }
}
