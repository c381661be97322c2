/*
 * Builds a door interactively from snap points on occupiable geometry. Moving the mouse previews a
 * one-point door at the hovered snap. Pressing and dragging try two-point doors from the press
 * snaps to the current snaps. Releasing adds the door through the builder if it is valid, then
 * finishes the tool. Each placement method pauses builder updates and tries candidate snaps in
 * order until the builder reports a valid door. If none is valid, it falls back to the reference
 * snap.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import merlin.builders.DoorBuilder;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewDoorTool extends MerlinTool<DoorBuilder>
{	
	public NewDoorTool(ModelView mv)
	{
		super(mv, new Func());
		
		// The two-pass filtered mode limits candidate snaps to objects implementing
		// IEgressOccupiable.
		setSnapInfo(SnapMode.FILTERED_TWO_PASS,
			new DefaultFilter(new Class[] {IEgressOccupiable.class}));
	}
	
	@Override
	public void cancel()
	{
		// Clears the second point before the base class ends the tool, so no two-point door stays
		// in the builder.
		props().setP2(null);
		
		super.cancel();
	}
	
	@Override
	public void finish()
	{
		// Clears the second point here as cancel does.
		props().setP2(null);
		
		super.finish();
	}
	
	/**
	 * A one-point door needs no P2, so P2 is cleared first.
	 */
	private void createDoorOnePoint()
	{
		// Pausing batches the repeated point changes, and the finally block resumes even after the
		// early return.
		props().pause();
		try
		{
			props().setP2(null);
			for (IsectInfo isectInfo : getP1().snaps)
			{
				props().setP1(MerlinUtil.getUPoint3D(isectInfo.isectPoint));
				if (props().isValidDoor())
					return;
			}
			
			// No snap gave a valid door, so the door is left at the reference snap; mouseReleased
			// will not add it while it is invalid.
			props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
		}
		finally
		{
			props().resume();
		}
	}
	
	/**
	 * Press snaps form the outer loop and current snaps the inner one, so 2 press snaps and 3
	 * current snaps give up to 6 pairs, and the first valid pair wins.
	 */
	private void createDoorTwoPoint()
	{
		props().pause();
		try
		{
			Collection<IsectInfo> snaps0 = getP0().snaps;
			Collection<IsectInfo> snaps1 = getP1().snaps;
			for (IsectInfo isectInfo0 : snaps0)
			{
				props().setP1(MerlinUtil.getUPoint3D(isectInfo0.isectPoint));
				for (IsectInfo isectInfo1 : snaps1)
				{
					props().setP2(MerlinUtil.getUPoint3D(isectInfo1.isectPoint));
					if (props().isValidDoor())
						return;
				}
			}
			
			// Fallback puts P1 at the current position's reference snap.
			props().setP1(MerlinUtil.getUPoint3D(getP1().referenceSnap));
		}
		finally
		{
			props().resume();
		}
	}
	
	protected static class Func extends AToolFunction<NewDoorTool>
	{	
		@Override
		public Cursor getCursor(NewDoorTool tool)
		{
			return null;
		}
		
		@Override
		public void mouseMoved(NewDoorTool tool, MouseEvent e)
		{
			// During a drag mouseDragged does the placement, so plain moves only preview.
			if (!tool.isDragging())
				tool.createDoorOnePoint();
		}
		
		@Override
		public void mouseDragged(NewDoorTool tool, MouseEvent e)
		{
			tool.createDoorTwoPoint();
		}
		
		@Override
		public void mousePressed(NewDoorTool tool, MouseEvent e)
		{
			tool.createDoorTwoPoint();
		}
		
		@Override
		public void mouseReleased(NewDoorTool tool, MouseEvent e)
		{
			//Hold builder updates until the door has been added
			tool.props().pause();
			// When aboveTolerance(0) is false, the release is treated as a click and placed as a
			// one-point door.
			if (!tool.aboveTolerance(0))
				tool.createDoorOnePoint();
			
			// finish runs whether or not a door was added.
			if (tool.props().isValidDoor())
				tool.props().addDoor(e.getComponent());
			
			tool.props().resume();
			
			tool.finish();
		}
	}
}
