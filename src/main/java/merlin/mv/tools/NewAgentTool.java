package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.AgentDropper;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

public class NewAgentTool extends MerlinTool<AgentDropper>
{
	// additional fields
	private boolean d_agentLocSet = false;
	
	protected static class Func extends AToolFunction<NewAgentTool>
	{
		@Override
		public void mousePressed(NewAgentTool sn, MouseEvent e)
		{
			// determine where the agent's location will be
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			sn.updateLocation();
			if (sn.props().canCreate())
				sn.d_agentLocSet = true;
		}
		
		@Override
		public void mouseDragged(NewAgentTool sn, MouseEvent e)
		{
			if (!sn.isDragging(MouseEvent.BUTTON1))
				return;
			sn.updateLocation();
			if (sn.props().canCreate())
				sn.d_agentLocSet = true;
		}

		@Override
		public void mouseReleased(NewAgentTool sn, MouseEvent e)
		{
			// right click cancels the tool,
			// otherwise create the agent at the chosen point
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				sn.cancel();
				return;
			}
			// leave if a valid position is not set
			if (!sn.d_agentLocSet)
				return;
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				// if point is valid, create agent at that point
				sn.props().createAndAddAgent(e.getComponent());
				sn.d_agentLocSet = false;// reset for next use
				sn.finish();
			}
		}
		
		@Override
		public void mouseMoved(NewAgentTool sn, MouseEvent e)
		{
			// update location for the display and painting
			// calc where the point would be if placed here
			sn.updateLocation();
		}
		
		@Override
		public Cursor getCursor(NewAgentTool sn)
		{
			return null;
		}

	}
	
	public NewAgentTool(ModelView app)
	{
		super(app, new Func());
		setSnapInfo(SnapMode.FILTERED_TWO_PASS, 
				new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
	}
	
	/** Cancels agent creation - called on right click */
	@Override
	public void cancel()
	{
		super.cancel();
	}
	
	/**Updates location given a pick list and the agent's collision surfaces*/
	private void updateLocation()
	{
		props().pause();
		// goes through pick list to choose first point we can find
		for (IsectInfo si : super.getP1().snaps)
		{			
			// set our proposed agent location
			props().setLocation(MerlinUtil.getUPoint3D(si.isectPoint));
			if (props().canCreate())
				break;
		}
		props().resume();
	}
}
