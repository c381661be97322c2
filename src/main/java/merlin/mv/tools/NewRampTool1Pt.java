/*
 * Adapts the one-point corridor creation tool to ramp builders: pressing Control turns on the
 * builder's slope shift, and releasing Control turns it off again.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import merlin.builders.RampBuilder;
import merlin.mv.ModelView;

public class NewRampTool1Pt extends NewCorrTool1Pt<RampBuilder>
{
	public NewRampTool1Pt(ModelView mv)
	{
		super(mv);
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		// Repainting stays paused while the superclass key handling and the slope change both run,
		// and resumes only after both.
		pauseRepaint();
		
		super.keyPressed(e);
		
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_CONTROL:
				props().shiftSlope(true);
				break;
		}
		
		resumeRepaint();
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		pauseRepaint();
		
		super.keyReleased(e);
		
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_CONTROL:
				props().shiftSlope(false);
				break;
		}
		
		resumeRepaint();
	}
}
