/*
 * Two-point stair tool; NewCorrTool2Pt supplies all behavior for StairBuilder.
 */
package merlin.mv.tools;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

public class NewStairTool2Pt extends NewCorrTool2Pt<StairBuilder>
{
	public NewStairTool2Pt(ModelView mv)
	{
		super(mv);
	}
}
