/*
 * Base for tools that draw flat shapes on the horizontal plane at the builder's Z, read in
 * Geometry.LENGTH_UNIT. The pick ray is turned into a point on that plane, both for placement and
 * for the status message, which uses the subclass's shape name. The default mouse function ignores
 * press, release and move, and sends drags to the tool's mouseMoved. Cancelling also cancels the
 * builder.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.PlanarGeomBuilder;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;

public abstract class NewPlanarGeomTool<T extends PlanarGeomBuilder> extends MerlinTool<T>
{
	public NewPlanarGeomTool(ModelView mv, Func<T, ? extends NewPlanarGeomTool<T>> func)
	{
		super(mv, func);
	}
	
	@Override
	public void cancel()
	{
		props().cancel();
		
		super.cancel();
	}
	
	/**
	 * Lifts a 2D point onto the builder's plane; a null point gives null.
	 */
	protected Point3d getLoc(Point2d loc)
	{
		if (loc == null)
			return null;
		
		double z = props().getZLoc().getValue(Geometry.LENGTH_UNIT);
		return new Point3d(loc.x, loc.y, z);
	}
	
	/**
	 * A ray starting exactly on the plane is used as is. In an orthographic view the ray start is
	 * dropped straight onto the plane. Otherwise the ray is intersected with the plane using a
	 * 1e-9 tolerance, and the result is null when that fails.
	 */
	protected Point3d getAddLoc()
	{
		CursorTool.Ray ray = getPickRay();
		if (ray.begin.z == props().getZLoc().getValue(Geometry.LENGTH_UNIT))
			return ray.begin;
		if (isOrthoView())
			return new Point3d(ray.begin.x, ray.begin.y,
				props().getZLoc().getValue(Geometry.LENGTH_UNIT));
		
		Point3d loc = new Point3d();
		if (!Inter3D.lineZPlaneIntersection(loc, ray.begin, ray.dir,
			props().getZLoc().getValue(Geometry.LENGTH_UNIT), 1e-9))
			return null;
		
		return loc;
	}
	
	/**
	 * Null means the ray gave no point on the plane.
	 */
	protected Point2d getPlanarAddLoc()
	{
		Point3d loc3D = getAddLoc();
		if (loc3D == null)
			return null;
		
		return new Point2d(loc3D.x, loc3D.y);
	}
	
	
	protected abstract String getShapeName();
	
	protected String getStatusMessage()
	{
		return getShapeName() + ": " + toString(getAddLoc());
	}
	
	
	protected static class Func<PropT extends PlanarGeomBuilder,
		ToolT extends NewPlanarGeomTool<PropT>> extends AToolFunction<ToolT>
	{
		@Override
		public Cursor getCursor(ToolT tool)
		{
			return null;
		}
		
		@Override
		public void mousePressed(ToolT tool, MouseEvent e)
		{
			//empty
		}
		
		@Override
		public void mouseReleased(ToolT tool, MouseEvent e)
		{
			//empty
		}
		
		@Override
		public void mouseMoved(ToolT tool, MouseEvent e)
		{
			//empty
		}
		
		@Override
		public void mouseDragged(ToolT tool, MouseEvent e)
		{
			// Dragging is handled the same as moving.
			tool.mouseMoved(e);
		}
	}
}
