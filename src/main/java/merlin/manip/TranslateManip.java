package merlin.manip;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util;
import thunderheadeng.units.UnitPoint3D;

/**
 * The TranslateManip class is used to allow for translations maintaining the current transform state information.
 * @see ATransformManip
 */
public class TranslateManip extends ATransformManip {
    /**Current vector that represents the current translation value*/
    private UnitPoint3D d_moveVec = null;

    /**Update the scene with the new translation offset vector*/
    public void setMoveVec(final UnitPoint3D vec){
        if (!lock()) return;
        d_moveVec = vec;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    /**Get the overall translation vector*/
    public UnitPoint3D getMoveVec(){ return d_moveVec; }

    public boolean canTransform(){ return (d_moveVec!=null) && (d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT).lengthSquared() > 0.0); }

    protected void reset(){ d_moveVec = null; }

    protected String getActionName() { return Intl.intl("Move"); }
    protected Matrix4d getXform(int i) {
        final Unit unit = Geometry.LENGTH_UNIT;
        final Vector3d vec = d_moveVec.getVector3dValue(unit);
        vec.scale(i+1);
        return Util.translateMat(vec.x, vec.y, vec.z);
    }
}
