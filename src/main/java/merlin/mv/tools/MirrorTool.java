/*
 * The first left press commits point one. Moving then previews point two, and either a
 * drag-release or a second press commits it. Each change to point two hands a newly computed plane
 * to the MirrorManip, and release runs the transform when the manip allows it. The plane direction
 * is the camera view vector captured on activate, and MirrorDisp redraws the points in red after
 * every change.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.MirrorManip;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

/**
 * MirrorTool - mirrors objects across a plane defined by two picked
 * points and the current view direction.
 */
public class MirrorTool extends ATransformTool<MirrorManip> {
	private final MirrorDisp d_display;

	// current mirror plane
	private Vector3d d_planeVec;

	// current poi in mirror plane
	private UnitPoint3D d_p1;
	private UnitPoint3D d_p2;
	private boolean d_p1Committed;
	private boolean d_p2Committed;

	public MirrorTool(ModelView mv) {
		super(mv, new Func());
		d_display = new MirrorDisp();
		// Must follow creating d_display, because reset calls its update.
		reset();
	}

	public IDisplayable getDisplay() {
		return d_display;
	}

	private void setPlaneVec(Vector3d plane) {
		// Copies into the existing vector and normalizes it, so the |dot| == 1 test in
		// getMirrorPlane compares unit vectors.
		d_planeVec.set(plane);
		d_planeVec.normalize();

		// update display
		d_display.update();
	}

	private void setPoint(int index, UnitPoint3D pt, boolean doCommit) {
		if(index == 0) {
			d_p1 = pt;
			d_p1Committed = doCommit;
		} else {
			d_p2 = pt;
			d_p2Committed = doCommit;

			// Any index other than 0 sets the second point. The plane pushed to the manip may be
			// null when the points are degenerate.
			MirrorManip mm = props();
			mm.setPlane(getMirrorPlane());
		}

		// update display
		d_display.update();
	}

	private Vector3d getPlaneVec2() {
		Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
		Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
		// Unit direction from the first point to the second, measured in Geometry.LENGTH_UNIT.
		return Util3D.vectorN(p1, p2);
	}

	public void reset() {
		// Default direction is +Z until activate replaces it with the view direction.
		d_planeVec = new Vector3d(0, 0, 1);
		d_p1 = null;
		d_p2 = null;
		d_p1Committed = d_p2Committed = false;
		d_display.update();
	}

	private Plane3d getMirrorPlane() {
		// Returns null with fewer than two points, coincident points, or a segment parallel to the
		// view, where the cross product would vanish.
		if(d_p1 != null && d_p2 != null && !d_p1.equals(d_p2)) {
			Vector3d p2 = getPlaneVec2();
			if(theUtil.eq(Math.abs(p2.dot(d_planeVec)), 1.0, 1e-6)) {
				return null;
			}

			Vector3d planeN = new Vector3d();
			// The normal is perpendicular to both the view and the segment, so the plane contains
			// both. Example: view (0,0,1) and points (0,0,0)→(1,0,0) give normal (0,1,0), the
			// plane y=0.
			planeN.cross(d_planeVec, p2);
			Point3d origin = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
			return new Plane3d(planeN, origin);
		}
		return null;
	}

	public void activate() {
		super.activate();
		// The direction is taken once per activation, so rotating the view afterwards does not
		// change the plane.
		Vector3d view = getView().getCamera().getViewVector();
		view.normalize();
		setPlaneVec(view);
	}

	protected static class Func extends ATransformTool.Func<MirrorManip, MirrorTool> {
		public void mouseExited(MirrorTool tool, MouseEvent e) {
			// Drops the hover preview of point one when the cursor leaves, unless it is already
			// committed.
			if(!tool.d_p1Committed) {
				tool.setPoint(0, null, false);
			}
		}

		public void mouseMoved(MirrorTool tool, MouseEvent e) {
			if(!tool.d_p1Committed) {
				UnitPoint3D pt = tool.getFirstPoint(false);
				tool.setPoint(0, pt, false);
			} else {
				// After point one is committed, hovering previews point two relative to it using
				// P1's snap reference.
				UnitPoint3D pt = tool.getNextPoint(tool.d_p1,
				                                   tool.getP1().referenceSnap,
				                                   tool.getP1().isSnapped());
				tool.setPoint(1, pt, false);
			}
		}

		public void mousePressed(MirrorTool tool, MouseEvent e) {
			if(e.getButton() == MouseEvent.BUTTON1) {
				if(!tool.d_p1Committed) {
					UnitPoint3D pt = tool.getFirstPoint(true);
					// The first press commits point one. A later press commits point two, using
					// P0's snap reference.
					tool.setPoint(0, pt, true);
				} else {
					UnitPoint3D pt = tool.getNextPoint(tool.d_p1,
					                                   tool.getP0().referenceSnap,
					                                   tool.getP0().isSnapped());
					tool.setPoint(1, pt, true);
				}
			}
		}

		public void mouseReleased(MirrorTool tool, MouseEvent e) {
			if(e.getButton() != MouseEvent.BUTTON1) { // ignore other buttons
				return;
			}

			// The manip is paused while point two and the transform are applied, then resumed at
			// the end.
			tool.props().pause();

			// update points
			if(tool.dragAboveTolerance(0)) {
				UnitPoint3D pt = tool.getNextPoint(tool.d_p1, tool.getP1().referenceSnap, tool.getP1().isSnapped());
				tool.setPoint(1, pt, true);
			}

			// transform
			MirrorManip mm = tool.props();
			if(mm.canTransform()) {
				mm.transform(e.getComponent());
			}

			tool.props().resume();
		}
	}

	/**
	 * Rebuilds its data from scratch on each update. Point two and the line are drawn only when
	 * point one exists.
	 */
	private class MirrorDisp extends GenericActor {
		public MirrorDisp() {
			setPointSize(10);
			setLineWidth(2);
		}

		public void update() {
			resetData();
			if(d_p1 != null) {
				Point3d pt1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
				addPoint(pt1, Color.RED);
				if(d_p2 != null) {
					Point3d pt2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
					addPoint(pt2, Color.RED);
					addLine(pt1, pt2, Color.RED);
				}
			}
			finalizeData();

			repaintSurface();
		}
	}
}
