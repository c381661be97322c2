/*
 * Lets the user drag a screen rectangle over occupiable rooms. On a long enough release it builds
 * a face model of the rectangle projected onto those rooms and passes it to the AgentRectDropper
 * props through createRect. The rooms used are those snapped by both drag corners. Each of their
 * faces is hit by four frustum corner rays, the resulting quad is clipped to the face in the
 * face's plane, and the clipped pieces are returned to world space.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.AgentRectDropper;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.scene3d.Rectifier;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.LinkedIdentityHashSet;

public class NewAgentRectTool extends MerlinTool<AgentRectDropper> {
	public NewAgentRectTool(ModelView mv,
	                        MerlinData data) {
		super(mv, new Func());

		// Restricting snaps to IEgressOccupiable objects is what makes the cast in getValidRooms
		// hold.
		setSnapInfo(SnapMode.FILTERED_TWO_PASS,
		            new DefaultFilter(IEgressOccupiable.class));
	}
	
	public boolean areGuidesVisible() {
		return true;
	}
	
	protected boolean showDragGuides() {
		return true;
	}
		
	private Model getModel() {
		Point3d p0 = getP0().referenceSnap;
		Point3d p1 = getP1().referenceSnap;

		// rectify points in device space
		p0 = getView().worldToScreen(p0); p0.z = 0;
		p1 = getView().worldToScreen(p1); p1.z = 0;
		Rectifier.rectify(p0, p1);
		
		// reverse map frustum
		Point3d[] verts = ToolUtil.getCamFrustum(getView(),
		                                   new Point2d(p0.x, p0.y),
		                                   new Point2d(p1.x, p1.y)).getVerts();
	
		// build new model by intersecting model mesh with frustum
		Model mOut = new Model();
		for(IEgressOccupiable room : getValidRooms()) {
			Model m = room.getModel();

			for(Face f2 : (Collection<Face>) (Collection) m.getFaces()) {
				Plane3d plane = f2.plane;

				Point3d[] hits = new Point3d[4];
				// Each corner ray runs from frustum vertex i toward vertex i+4, giving one hit per
				// rectangle corner on the face plane.
				hits[0] = Inter3D.rayPlaneIntersection(
					verts[0], Util3D.vector(verts[0], verts[4]), plane, 1e-6);
				hits[1] = Inter3D.rayPlaneIntersection(
					verts[1], Util3D.vector(verts[1], verts[5]), plane, 1e-6);
				hits[2] = Inter3D.rayPlaneIntersection(
					verts[2], Util3D.vector(verts[2], verts[6]), plane, 1e-6);
				hits[3] = Inter3D.rayPlaneIntersection(
					verts[3], Util3D.vector(verts[3], verts[7]), plane, 1e-6);

				// Skip the face if any corner ray misses its plane, for example a face seen
				// edge-on.
				if(hits[0] == null || hits[1] == null || hits[2] == null || hits[3] == null)
					continue;

				// transform hit points into plane space
				Matrix4d inv = Util.getWorldToLocalXform(plane);
				Point2d[] verts2d = new Point2d[4];
				verts2d[0] = ShapeUtil.invXform2d(inv, hits[0]);
				verts2d[1] = ShapeUtil.invXform2d(inv, hits[1]);
				verts2d[2] = ShapeUtil.invXform2d(inv, hits[2]);
				verts2d[3] = ShapeUtil.invXform2d(inv, hits[3]);

				// build polygon from points
				Shape rectPath = ShapeUtil.toPath(verts2d);

				// intersect polygon with face 
				Area a = new Area(rectPath);
				a.intersect(GeomUtil.toArea(f2));
				// The rectangle does not overlap this face.
				if(a.isEmpty())
					continue;

				// add result to model
				ShapeGeom g = new ShapeGeom(a, Util.getLocalToWorldXform(plane));

				for(IFace ff : (List<IFace>) (List) thunderheadeng.geometry.objs.GeomUtil.explode(g, IFace.class))
					GeomUtil.addFaceToModel(ff, mOut, 0);
			}
		}
		
		return mOut;
	}
	
	/**
	 * Compares every snap pair, so the cost is |s0|·|s1|. The identity set adds a room only once
	 * even if several pairs match. With no shared object the result is empty and getModel returns
	 * an empty model.
	 */
	private Collection<IEgressOccupiable> getValidRooms() {
		// returns the objects snapped by both p0 and p1
		LinkedIdentityHashSet<IEgressOccupiable> set = new LinkedIdentityHashSet<IEgressOccupiable>();
		Collection<IsectInfo> s0 = getP0().snaps;
		Collection<IsectInfo> s1 = getP1().snaps;
		for(IsectInfo i0 : s0) {
			for(IsectInfo i1 : s1) {
				if(i0.obj == i1.obj) {
					set.add((IEgressOccupiable)i0.obj);
				}
			}
		}
		return set;
	}
	
	protected static class Func extends AToolFunction<NewAgentRectTool> {
		public Cursor getCursor(NewAgentRectTool tool) {
			// No custom cursor, and the press, move and drag handlers below do nothing.
			return null;
		}
		public void mousePressed(NewAgentRectTool tool, MouseEvent e) {}
		public void mouseMoved(NewAgentRectTool tool, MouseEvent e) {}
		
		public void mouseDragged(NewAgentRectTool tool, MouseEvent e) {}
		
		public void mouseReleased(NewAgentRectTool tool, MouseEvent e) {
			// A release below the drag tolerance creates nothing, but finish still runs and ends
			// the tool either way.
			if(tool.dragAboveTolerance(1)) {
				AgentRectDropper arp = tool.props();
				arp.createRect(e.getComponent(), Arrays.asList(new Model[] {tool.getModel()}));
			}
			tool.finish();
		}
	}
}
