package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import merlin.builders.CorridorBuilder;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;

import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;

/**
 * Corridor Tool. Click-drag from one end of the corridor to the other.
 */
public class NewCorrTool1Pt<PropT extends CorridorBuilder> extends MerlinTool<PropT>
{
	private GeomDispMgr.Display d_lastDisplay = null;

	/** Constructor. */
	public NewCorrTool1Pt(ModelView parent)
	{
		super(parent, new Func<PropT>());
		// filter to pick up rooms, face, vertex, or edge
		this.setSnapInfo(SnapMode.FILTERED_TWO_PASS,
				new SnapFilter());
	}

	@Override
	public void activate()
	{
		super.activate();
	}

	@Override
	public void deactivate()
	{
		pauseRepaint();
		removeLastDisplay();
		super.deactivate();
		resumeRepaint();
	}

	@Override
	protected void propsChanged(PropT builder, Object source)
	{
		// must get repainted
		if (props().aPropChanged(CorridorBuilder.COMPLETED))
			finish();
		else updateDisplay();
	}
	
	@Override
	public void cancel()
	{
		props().cancel();
		super.cancel();
	}

	
	/**common updater used by both the click and drag event handlers*/
	private void updateP1(Iterable<IsectInfo> pickList)
	{
		props().pause();
		// reset co-ords and re-do from pick list
		props().setPoint(0, null, true);
		props().setPoint(1, null, true);
		for (IsectInfo si: pickList)
		{
			props().setPoint(0, si.isectPoint, true);
			// when point becomes valid, break out
			if (props().isValid())
				break;
		}
		props().resume();
		repaintSurface();
	}


	@SuppressWarnings("unused")
	private boolean isOnePoint()
	{
		return !isDragging();
	}
	@SuppressWarnings("unused")
	private boolean isTwoPoint()
	{
		return isDragging();
	}
	
	/**remove old display from scene*/
	private void removeLastDisplay()
	{
		if (d_lastDisplay != null) 
		{
			getModelView().getToolScenes()[0].removeSceneObjects(new ISceneObject[] {d_lastDisplay});
			d_lastDisplay = null;
			repaintSurface();
		}
	}
	
	/**regenerates the corridor display w/ current info*/
	private void updateDisplay()
	{
		// 1. remove old display
		// 2. regenerate corridor
		// 3. regenerate display
		
		pauseRepaint();
		removeLastDisplay();
		
		if (props().build() != null)
		{
			// ok, build successful, have a corridor to display
			GeomDispMgr.Display d1 = new GeomDispMgr.Display(
					((ModelView) getModelView()).getDisplayProps(), props().build());
			getModelView().getToolScenes()[0].addSceneObjects(new ISceneObject[] {d1});
			d_lastDisplay = d1;
			repaintSurface();
		}
		resumeRepaint();
	}
	
	protected static class Func<PropT extends CorridorBuilder> extends AToolFunction<NewCorrTool1Pt<PropT>>
	{
		@Override
		public void mouseMoved(NewCorrTool1Pt<PropT> t, MouseEvent e)
		{
			t.updateP1(t.getP1().snaps);
		}

		@Override
		public void mouseDragged(NewCorrTool1Pt<PropT> t, MouseEvent e)
		{
			// update endpointed
			if (!t.isDragging(MouseEvent.BUTTON1))
				return;

			t.props().pause();
			for (IsectInfo si : t.getP1().snaps)
			{
				t.props().setPoint(1, si.isectPoint, true);
				// when point becomes valid, break out
				if (t.props().isValid())
					break;
			}
			t.props().resume();
		}

		@Override
		public void mousePressed(NewCorrTool1Pt<PropT> t, MouseEvent e)
		{
			// don't do anything if not left click
			if (e.getButton() != MouseEvent.BUTTON1)
				return;

			t.updateP1(t.getP0().snaps);
		}

		@Override
		public void mouseReleased(NewCorrTool1Pt<PropT> t, MouseEvent e)
		{
			// to prevent duplicates,
			// check vector P0->P1, both snapped
			// if they are not far enough apart, remove end point info

			t.props().pause();
			if (!CursorTool.aboveTolerance(0, t.getP1().referenceSnapSc, t.getP0().referenceSnapSc))
				t.props().setPoint(1, null, true);
			t.props().finish(e.getComponent());
			t.props().resume();
		}

		@Override
		public Cursor getCursor(NewCorrTool1Pt<PropT> t)
		{
			return null;
		}

	}

	/** Defines the filtering we need */
	private class SnapFilter extends DefaultFilter
	{
		public SnapFilter()
		{
			super(new Class[] {IEgressOccupiable.class}, new GeomType[] {GeomType.FACE_EDGE, 
				GeomType.FACE_VERTEX, GeomType.FACE});
		}

		@Override
		public boolean acceptPickObjType(Class type)
		{
			return super.acceptPickObjType(type) 
			// ensure that we're not picking up corridors explicitly
			&& !EgressCorridor.class.isAssignableFrom(type);
		}
	}
}
