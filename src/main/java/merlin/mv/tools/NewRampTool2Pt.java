/*
 * Two-point ramp tool; NewCorrTool2Pt supplies all behavior for RampBuilder.
 */
package merlin.mv.tools;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

public class NewRampTool2Pt extends NewCorrTool2Pt<RampBuilder>
{
	public NewRampTool2Pt(ModelView mv)
	{
		super(mv);
	}
}
