/*
 * Rectangle tool on the two-point base, with tolerance mode 1. Status messages report the first
 * corner, then the second corner with width and height.
 */
package merlin.mv.tools;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.RectBuilder;
import merlin.mv.ModelView;

public class NewRectTool extends ANewTwoPointTool<RectBuilder>
{
	public NewRectTool(ModelView mv)
	{
		super(mv);
	}
	
	@Override
	protected int getTolMode()
	{
		return 1;
	}
	
	@Override
	protected String getShapeName()
	{
		return Intl.intl("Rectangle");
	}
	
	@Override
	protected String getOnePointMessage(Point3d loc)
	{
		return String.format(Intl.intl("Rectangle - First corner: %s"),
			toString(loc));
	}
	
	@Override
	protected String getTwoPointMessage(Point3d loc0, Point3d loc1)
	{
		// Absolute differences make the size independent of drag direction. For example, corners
		// (1,5) and (4,2) give width 3 and height 3.
		double width = Math.abs(loc1.x - loc0.x);
		double height = Math.abs(loc1.y - loc0.y);
		return String.format(
			Intl.intl("Rectangle - Second corner: %1$s - width=%2$s, height=%3$s"),
			toString(loc1), toString(width), toString(height));
	}
}
