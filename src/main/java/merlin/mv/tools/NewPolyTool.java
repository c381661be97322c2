/*
 * Draws a polygon one vertex at a time on the planar tool's plane. Each mouse move swaps the
 * trailing test point so the next vertex is previewed. A left release adds a vertex. A right
 * release or Enter closes the polygon, and a right release cancels instead when the builder cannot
 * close it.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.PolyBuilder;
import merlin.mv.ModelView;

public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder>
{
	public NewPolyTool(ModelView mv)
	{
		super(mv, new Func());
		
		// The right button must reach mouseReleased to close or cancel the polygon, so the base
		// right-click cancel is turned off.
		setCancelOnRightClick(false);
	}
	
	/**
	 * A null location, where the ray missed the plane, adds nothing.
	 */
	private void addPoint(Point2d loc)
	{
		if (loc == null)
			return;
		
		props().addPoint(loc);
	}
	
	private void addTestPoint(Point2d loc)
	{
		if (loc == null)
			return;
		
		props().addTestPoint(loc);
	}
	
	@Override
	public void cancel()
	{
		props().cancel();
		
		super.cancel();
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		super.keyPressed(e);
		
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_ENTER:
				// Enter closes through the builder, but unlike a right release it does not finish
				// the tool here.
				props().closePoly(e.getComponent());
				return;
		}
	}
	
	@Override
	protected String getShapeName()
	{
		return Intl.intl("Polygon");
	}
	
	@Override
	protected String getStatusMessage()
	{
		// After 3 vertices the message reads Point 3 with the third vertex's location. Before any
		// vertex it shows the cursor's plane location.
		List<Point2d> points = props().getPoints();
		
		int number = points.size();
		Point3d loc = points.isEmpty() ?
			getAddLoc() : getLoc(points.get(points.size() - 1));
		return String.format(Intl.intl("Polygon - Point %d: %s"), number,
			toString(loc));
	}
	
	
	protected static class Func extends NewPlanarGeomTool.Func<PolyBuilder,
		NewPolyTool>
	{
		@Override
		public Cursor getCursor(NewPolyTool tool)
		{
			return null;
		}
		
		@Override
		public void mouseExited(NewPolyTool tool, MouseEvent e)
		{
			// Leaving the view removes the preview vertex.
			tool.props().cancelTestPoint();
		}
		
		@Override
		public void mouseMoved(NewPolyTool tool, MouseEvent e)
		{
			// A completed polygon gets no more preview points.
			if (tool.props().isComplete())
				return;
			
			// Pausing makes the removal and re-adding of the test point show as one update.
			tool.props().pause();
			tool.props().cancelTestPoint();
			tool.addTestPoint(tool.getPlanarAddLoc());
			tool.props().resume();
		}
		
		@Override
		public void mouseReleased(NewPolyTool tool, MouseEvent e)
		{
			switch (e.getButton())
			{
				case MouseEvent.BUTTON1:
					Point2d location = tool.getPlanarAddLoc(); 
					tool.addPoint(location);
					break;
				case MouseEvent.BUTTON3:
					PolyBuilder props = tool.props();
					// Closes and finishes when the builder allows it; otherwise the builder and
					// the tool are both cancelled.
					if (props.canClosePoly())
					{
						props.closePoly(e.getComponent());
						tool.finish();
					}
					else
					{
						props.cancel();
						tool.cancel();
					}
					break;
			}
		}
	}
}
