package merlin.manip;

import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.TransformAction;
import merlin.data.IMerlinObj;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * The RotateManip class is used to store state information when rotating/spinning objects in the scene.
 * @see ATransformManip
 */
public class RotateManip extends ATransformManip {
    /**The axis about which to spin the objects*/
    private Vector3d d_axis = null;
    /**Base point about which to spin*/
    private UnitPoint3D d_base = null;
    /**The angle about which to spin the objects*/
    private UnitDouble d_angle = null;

    public RotateManip(){
        d_angle = new UnitDouble(0,NonSI.DEGREE_ANGLE);
        d_base = new UnitPoint3D(0, 0, 0, SI.METER); // dummy values until scene bounds are determined
        d_axis = new Vector3d(0,0,1);
    }

    public void setSelection(final Collection<? extends IMerlinObj> sel){
        pause();
        super.setSelection(sel);
        if (getNumCopies() == 0)
            setBaseToCenter();
        resume();
    }

    public void setRotateAxis(final Vector3d axis){
        if (!lock()) return;
        d_axis = new Vector3d(axis);
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }

    public Vector3d getAxis(){ return d_axis; }

    /**Set the rotate base to the center of the selection's bounds*/
    public void setBaseToCenter(){
        AABox bounds = new AABox();
        for (Iterator<IMerlinGeomSrc> iter = TransformAction.getGeom(getSelection()).iterator(); iter.hasNext();)
            bounds.add( iter.next().getBounds() );
        setBase( new UnitPoint3D(bounds.getCenter(), Geometry.LENGTH_UNIT) );
    }

    /**Set/Reset the rotate base to a user defined value*/
    public void setBase(final UnitPoint3D base){
        if (!lock()) return;
        d_base = base;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }
    /**Get the overall rotate base*/
    public UnitPoint3D getBase(){ return d_base; }

    /**Set the current overall angle value*/
    public void setAngle(final UnitDouble angle){
        if (!lock()) return;
        d_angle = angle;
        firePropChanged(ATransformManip.TRANSFORM_CHANGED);
        release();
    }
    /**Get the overall angle to rotate all copies*/
    public UnitDouble getAngle(){ return d_angle; }

    public boolean canTransform(){ return (d_axis.lengthSquared() > 0) && (d_angle.getValueNoUnit() != 0.0); }

    protected void reset(){
        d_angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);
    }

    protected String getActionName() { return Intl.intl("Rotate"); }
    protected Matrix4d getXform(int i) {
        /* perform a: translate, rotate, translate */
        final Point3d pivotPt = d_base.getPoint3dValue(Geometry.LENGTH_UNIT);

        double angle = d_angle.getValue(Geometry.ANGLE_UNIT) * (i+1);

        Matrix4d newXform = Util.translateMat(pivotPt.x, pivotPt.y, pivotPt.z);
        newXform.mul( Util.rotMat(d_axis.x, d_axis.y, d_axis.z, angle) );
        newXform.mul( Util.translateMat(-pivotPt.x, -pivotPt.y, -pivotPt.z) );
        return newXform;
    }
}
