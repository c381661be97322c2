package merlin.manip;

import javax.vecmath.Matrix4d;

import merlin.Intl;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;

/**
 * The MirrorManip class is used to store state information when mirroring objects in the scene.
 * @see ATransformManip
 */
public class MirrorManip extends ATransformManip {
    /**Plane about which to mirror*/
    private Plane3d d_mirrorPlane = null;

    public void setPlane(final Plane3d plane){
        if (!lock()) return;
        d_mirrorPlane = plane;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    public Plane3d getPlane(){ return d_mirrorPlane; }

    public boolean canTransform(){ return d_mirrorPlane != null; }

    protected void reset(){
        d_mirrorPlane = null;
    }

    protected String getActionName() { return Intl.intl("Mirror"); }
    protected Matrix4d getXform(int i) {
        assert i==0;
        return Util.mirrorMat(d_mirrorPlane.x, d_mirrorPlane.y, d_mirrorPlane.z, d_mirrorPlane.w);
    }
}
