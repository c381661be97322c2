package merlin.data.camera;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * An individual camera view (record of a view or point).
 */

public interface IViewObj extends IMutableGeomSrc {
	/** Gets the state of the view. */
	public CameraRecord getCameraState();
	/** Sets the state of the view. */
	public void setCameraState(CameraRecord cr);
	
	/** Sets the geometry of this view object. */
	@Override public default void setGeom(IGeom geom) {
		if (!(geom instanceof Point)) return;
		Point g=(Point)geom;
		CameraRecord cr0=getCameraState(); if (g.loc.equals(cr0.loc)) return;
		// Move eye point; try to keep target point in same place
		Vector3d oldEyeToRef=Util3D.vector(cr0.loc,cr0.ref);
		Point3d newRef=Util3D.add(g.loc,oldEyeToRef);
		setCameraState(new CameraRecord(g.loc,newRef,cr0.up,cr0.zoom,cr0.zoomLoc,cr0.near,cr0.far,cr0.frustum));
	}
	/** Gets the geometry of this view object. */
	public default IGeom getGeom() {
		Point p=new Point(getCameraState().loc);
		return p;
	}
}
