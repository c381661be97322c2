package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.MerlinDispProps;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Corridor Tool. Click-drag to set the corridor's start, then click to set its end.
 */
public class NewCorrTool2Pt<PropT extends CorridorBuilder> extends MerlinTool<PropT>
{
	private IDisplayable d_lastDisplay;

	/** Constructor. */
	public NewCorrTool2Pt(ModelView parent)
	{
		super(parent, new Func<PropT>());
		// filter to pick up edges or vertices of occupiable objects, except corridors
		this.setSnapInfo(SnapMode.FILTERED_TWO_PASS,
				new SnapFilter());
	}

	@Override
	protected void propsChanged(PropT builder, Object source)
	{
		if (props().aPropChanged(CorridorBuilder.CANCELLED, 
				CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.POINT_SET))
		{
			// must get repainted
			regenDisplay();
			repaintSurface();
		}
		if (props().aPropChanged(CorridorBuilder.COMPLETED))
			finish();
	}
	
	@Override
	public void deactivate()
	{
		removeLastDisplay();
		super.deactivate();
		repaintSurface();
	}
	
	@Override
	public void cancel()
	{
		props().cancel();
		super.cancel();
	}
	
	@Override
	protected void toggleModifier()
	{
		// flip the sign of the corridor width
		props().setWidth(props().getWidth().negate());
	}
	
	/**remove old display from scene*/
	private void removeLastDisplay()
	{
		if (d_lastDisplay != null) 
		{
			getModelView().getToolScenes()[0].removeObjects(new IDisplayable[] {d_lastDisplay});
			d_lastDisplay = null;
		}
	}
	
	private void regenDisplay()
	{
		removeLastDisplay();
		// construct a display
		// now, we may have a situation where the corridor instance
		// is null but the ... endpoints are OK
		// in these two:
		// -not yet complete
		// -a problem w/ a width too small to construct a good corridor
		if (props().getPoint(0) == null)
			return;
		
		// try constructing a corridor, can tell you both if the results are OK
		// AND if the endpoints are OK
		EgressCorridor corr = props().build();
		if (corr == null)
		{
			// try to display the candidate corridor
			// (as a line)
			Point3d[] endpts = null;
			// erk, no corridor, got an end point so error
			// start points are OK w/ a1
			if (props().getPoint(1) != null)
				endpts = props().getStartPoints3();
			else
				// just too narrow
				endpts = props().getStartPoints2();
			
			// give up if we got nothing
			if (endpts == null)
				return;
			
			GenericActor line = new GenericActor();
			line.resetData();
			line.setLineWidth(6);
			line.setEdgeColor(MerlinDispProps.CORRIDOR_COLOR);
			line.addLine(endpts[0], endpts[1]);
			line.finalizeData();
			
			d_lastDisplay = line;
			
			getModelView().getToolScenes()[0].addRenderableObjects(new IRenderable[] {line});
		}
		else
		{				
			GeomDisplay d1 = new GeomDisplay(
					((ModelView) getModelView()).getDisplayProps(), corr);
			getModelView().getToolScenes()[0].addSceneObjects(new ISceneObject[] {d1});
			d_lastDisplay = d1;
		}
	}
	
	protected static class Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool2Pt<PropT>>
	{
		@Override
		public void mouseMoved(NewCorrTool2Pt<PropT> t, MouseEvent e)
		{
			// one or two point - things to do go here
			// affects endpoints, step 0 or 2
			if (t.props().getCurrentStep() == 0)
			{
				// pull only from 0 snapped
				Collection<IsectInfo> snaps = t.getP1().snaps;
				if (!snaps.isEmpty())
					t.props().setPoint(0, snaps.iterator().next().isectPoint, false);
				else
					t.props().setPoint(0, null, false);					
			}
			else if (t.props().getCurrentStep() == 2)
			{
				// create a preview preserving the selection
				t.props().pause();
				Collection<IsectInfo> snaps = t.getP1().snaps;
				boolean wasSet = false;
				for (IsectInfo si : snaps)
				{
					t.props().setPoint(2, si.isectPoint, false);
					// when point becomes valid, break out
					if (t.props().isValid())
					{
						wasSet = true;
						break;
					}
				}
				// if loop finished w/o valid point, reset endpoint 2
				// to avoid seeing it on the screen
				if (!wasSet)
					t.props().setPoint(2, null, false);
				t.props().resume();
			}
			else
				// ignore all other steps	
				return;
		}

		@Override
		public void mouseDragged(NewCorrTool2Pt<PropT> t, MouseEvent e)
		{
			if (!t.isDragging(MouseEvent.BUTTON1))
				return;

			if (t.props().getCurrentStep() == 1)
			{
				// fetch snaps to check
				Collection<IsectInfo> isects = t.getP1().snaps;
				t.props().pause();
				boolean ptSet = false;
				for (IsectInfo si : isects)
				{
					t.props().setPoint(1, si.isectPoint, false);
					// when point becomes valid, break out
					if (t.props().areStartPointsValid3())
					{
						ptSet = true;
						break;
					}
				}
				// preserve selection but reset point
				if (!ptSet)
					t.props().setPoint(1, null, false);
				t.props().resume();
			}
		}

		@Override
		public void mousePressed(NewCorrTool2Pt<PropT> t, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1)
				return;

			// starting a new corridor
			// try to snap the first point
			if (t.props().getCurrentStep() == 0)
			{
				// pull only from 0 snapped
				Collection<IsectInfo> snaps = t.getP0().snaps;				
				if (!snaps.isEmpty())
					t.props().setPoint(0, snaps.iterator().next().isectPoint, true);
			}

		}

		@Override
		public void mouseReleased(NewCorrTool2Pt<PropT> t, MouseEvent e)
		{
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			
			if (t.props().getCurrentStep() == 1)
			{
				// end current step and try to continue on
				// but if it actually registered no drag at all
				if (!t.dragAboveTolerance(0))
					// treat as if you clicking on nothing at all
					t.props().setPoint(1, null, true);
				else
					t.props().commitLastPoint();
			}
			else if (t.props().getCurrentStep() == 2)
			{
				// scan to check for validity and terminate if yes
				t.props().pause();
				Collection<IsectInfo> snaps = t.getP1().snaps;
				t.props().setPoint(2, null, false);
				for (IsectInfo si : snaps)
				{
					t.props().setPoint(2, si.isectPoint, false);
					// when point becomes valid, terminate corridor
					if (t.props().isValid())
					{
						t.props().finish(e.getComponent());
						break;
					}
					t.props().setPoint(2, null, false);// erk, that one didn't work
				}
				t.props().resume();
			}
			t.repaintSurface();
		}

	}

	/** Defines the filtering we need */
	private class SnapFilter extends DefaultFilter
	{
		public boolean acceptGeomType(GeomType t)
		{
			// accept anything but face
			return t != GeomType.FACE;
		}
		
		@Override
		public boolean acceptPickObjType(Class type)
		{
			return IEgressOccupiable.class.isAssignableFrom(type) 
			// ensure that we're not picking up corridors explicitly
			&& !EgressCorridor.class.isAssignableFrom(type);
		}
	}
	
}
