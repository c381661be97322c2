/*
 * Edits a mirror transform: below the base transform content it adds a section that shows and sets
 * the `MirrorManip`'s plane, followed by a completion panel.
 */
package merlin.mv.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.MirrorManip;

public class MirrorPanel extends ATransformPanel<MirrorManip>
{
	private final PlanePnl d_planePnl = new PlanePnl();

	
	public MirrorPanel(MerlinData md)
	{
		super(md, 1);
		
		addSeparator();
		addSection(d_planePnl);
		addCompletionPanel();
	}

	
	@Override
	protected String getXformName()
	{
		return Intl.intl("Mirror");
	}
	

	private static class PlanePnl extends
			PlanePanel<MirrorManip>
	{
		public PlanePnl()
		{
			// The title and three `MirrorManip` constants are handed to `PlanePanel`; the
			// overrides below copy the plane in each direction.
			super(Intl.intl("Mirror Plane"),
					MirrorManip.TRANSFORM_CHANGED,
					MirrorManip.CANCELLED,
					MirrorManip.OBJS_TRANSFORMED);
		}

		@Override
		protected void updateFromProps(MirrorManip manip)
		{
			setValue(manip.getPlane());
		}
		
		@Override
		protected void updateToProps(MirrorManip manip)
		{
			manip.setPlane(getValue());
		}
		
	}
}
