/*
 * Picking and bounds defaults for an object whose geometry comes from getGeom(): bounds, ray picks
 * and box picks are delegated to that geometry, and each pick first asks the filter to accept this
 * object.
 */
package merlin.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;

public interface IMerlinGeomSrc extends IDisplayableGeomSrc, IPickable, IMutableGeomSrc {

	@Override
	default AABox getBounds() {
		return getGeom().getBoundingBox(new AABox());
	}

	@Override
	default void pickPoints(IIsectCollector res, IIsectFilter filter, 
							Point3d startPt, Point3d endPt, Vector3d unitvec, ITest<AABox> test) {

		if (!filter.acceptPickObject(this))
			return;

		// must check accept before checking bounds.
		getGeom().pickPoints(res, filter, this, startPt, endPt, unitvec, test);
	}

	@Override
	public default void pickBox(IBoxCollector res, IIsectFilter filter, ConvexHull box) {
		if (!filter.acceptPickObject(this))
			return;

		// Adds this object as a whole when its geometry meets the box.
		if (getGeom().intersectsBox(this, filter, box))
			res.add(this);
	}

	/**
	 * Adds this object on filter acceptance alone, with no geometry test.
	 */
	public default void getAll(IBoxCollector res, IIsectFilter filter) {
		if (filter.acceptPickObject(this))
			res.add(this);
	}
}
