/*
 * Adapts the one-point corridor creation tool to stair builders: holding Shift turns on the
 * builder's run shift, and holding Control turns on its rise shift. Releasing either key turns
 * that shift off again.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import merlin.builders.StairBuilder;
import merlin.mv.ModelView;

public class NewStairTool1Pt extends NewCorrTool1Pt<StairBuilder>
{
	public NewStairTool1Pt(ModelView mv)
	{
		super(mv);
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		pauseRepaint();
		
		super.keyPressed(e);
		
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_SHIFT:
				props().shiftRun(true);
				break;
			case KeyEvent.VK_CONTROL:
				props().shiftRise(true);
				break;
		}
		
		resumeRepaint();
	}
	
	@Override
	public void keyReleased(KeyEvent e)
	{
		// As on press, the superclass handles the key first, and repainting stays paused until the
		// run or rise shift is cleared.
		pauseRepaint();
		
		super.keyReleased(e);
		
		switch (e.getKeyCode())
		{
			case KeyEvent.VK_SHIFT:
				props().shiftRun(false);
				break;
			case KeyEvent.VK_CONTROL:
				props().shiftRise(false);
				break;
		}
		
		resumeRepaint();
	}
}
