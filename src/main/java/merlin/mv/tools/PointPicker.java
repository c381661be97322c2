/*
 * Lets a listener pick a point in the model. On a left release it sends the first snap under the
 * cursor, with its object, to the listener. Any other button, or cancel, tells the listener to
 * stop picking. The listener supplies the snap mode, and snapping is off when there is no
 * listener. The status message shows the constrained location of the current position, or of the
 * press position as a fallback.
 */
package merlin.mv.tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public class PointPicker extends AToolFunction<CursorTool>
{
	private final Component d_renderComp;
	private final MerlinData d_data;
	private IPointPickListener d_listener;
	
	public PointPicker(MerlinData data, Component renderComp)
	{
		d_data = data;
		d_renderComp = renderComp;
	}
	
	public void setListener(IPointPickListener listener)
	{
		d_listener = listener;
	}
	
	public Cursor getCursor(CursorTool tool)
	{
		return null;
	}
	
	public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
	{
		// Without a listener, snapping is off and there is no filter.
		return (d_listener != null) ? d_listener.getSnapInfo(tool) :
			new Pair<SnapMode, IIsectFilter>(SnapMode.NONE, null);
	}
	
	public boolean showDragGuides(CursorTool tool)
	{
		return false;
	}
	
	public void mouseMoved(CursorTool tool, MouseEvent e)
	{
		//empty
	}
	
	public void mouseDragged(CursorTool tool, MouseEvent e)
	{
		//empty
	}
	
	public void mousePressed(CursorTool tool, MouseEvent e)
	{
		//empty
	}
	
	public void mouseReleased(CursorTool tool, MouseEvent e)
	{
		// Releases with no press point or no listener are ignored.
		if ((tool.getP0() == null) || (d_listener == null))
			return;
		
		// Any button other than the left one ends picking instead of choosing a point.
		if (e.getButton() != MouseEvent.BUTTON1)
		{
			d_listener.stopPicking();
			return;
		}
		
		Collection<IsectInfo> snaps = tool.getP1().snaps;
		// A release over no snap picks nothing, and picking continues.
		if (snaps.isEmpty())
			return;
		
		// Only the first snap is used, and the cast requires its object to implement
		// IMerlinGeomSrc.
		IsectInfo isectInfo = snaps.iterator().next();
		
		UnitPoint3D uLoc = MerlinUtil.getUPoint3D(isectInfo.isectPoint);
		d_listener.pointPicked((IMerlinGeomSrc)isectInfo.obj, uLoc);
	}
	
	public void cancel()
	{
		if (d_listener != null)
			d_listener.stopPicking();
	}
	
	@Override
	public String getStatusMessage(CursorTool tool)
	{
		CursorTool.SnapInfo target = tool.getP1();
		
		// Falls back to the press position when the current position has no constrained point, and
		// to the base message when neither has one.
		if ((target == null) || target.constrained.isEmpty())
			target = tool.getP0();
		
		if ((target == null) || target.constrained.isEmpty())
			return super.getStatusMessage(tool);
		
		Point3d loc = target.constrained.getLast();
		return String.format(Intl.intl("Pick Location: %s"), tool.toString(loc));
	}
}
