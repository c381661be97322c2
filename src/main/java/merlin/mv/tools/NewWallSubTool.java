/*
 * Wall tool on the two-point base that reports the wall length in its status message. Holding
 * Shift makes the builder's width negative, and releasing it makes the width positive again.
 * Repaints are paused around each key so the base key handling and the width change appear in one
 * repaint.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.WallSubBuilder;
import merlin.mv.ModelView;

public class NewWallSubTool extends ANewTwoPointTool<WallSubBuilder>
{
	public NewWallSubTool(ModelView mv)
	{
		super(mv);
	}
	
	@Override
	protected int getTolMode()
	{
		return 0;
	}
	
	@Override
	protected String getShapeName()
	{
		return Intl.intl("Wall");
	}
	
	@Override
	protected String getOnePointMessage(Point3d loc)
	{
		return String.format(Intl.intl("Wall - First point: %s"),
			toString(loc));
	}
	
	@Override
	protected String getTwoPointMessage(Point3d loc0, Point3d loc1)
	{
		// Length is the 3D distance, so points (0,0,0) and (3,4,0) give 5.
		double length = loc1.distance(loc0);
		return String.format(Intl.intl("Wall - Second point: %s - length=%s"),
			toString(loc1), toString(length));
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		pauseRepaint();
		
		super.keyPressed(e);
		
		if (e.getKeyCode() == KeyEvent.VK_SHIFT)
			props().setWidth(-Math.abs(props().getWidth()));
		
		resumeRepaint(true);
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		pauseRepaint();
		
		super.keyReleased(e);
		
		if (e.getKeyCode() == KeyEvent.VK_SHIFT)
			props().setWidth(Math.abs(props().getWidth()));
		
		resumeRepaint(true);
	}
}
