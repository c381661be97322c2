/*
 * Turns a press and release of the Ctrl key, with no key typed in between while Ctrl is held, into
 * one call to toggleModifier, which does nothing here and is left for subclasses to override.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;

public class AMerlinTool extends CursorTool {

    public AMerlinTool(ModelView mv) {
        this(mv, null);
    }

	public AMerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
        super(mv, (IToolFunction) func);
	}

    /**
     * Cleared on each Ctrl press and set once any key is typed with Ctrl held, so only a lone Ctrl
     * tap reaches toggleModifier.
     */
    private boolean t_modifierConsumed = false;
    
    @Override
    public void keyPressed(KeyEvent e) {
        // Repaint is paused around the superclass handling so any changes it makes show in one
        // redraw.
        pauseRepaint();
        super.keyPressed(e);
        
        if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
            t_modifierConsumed = false;
        }

        resumeRepaint();
    }

    @Override
    public void keyTyped(KeyEvent e) {
        super.keyTyped(e);

        int toCheck = 0;
        switch(KeyEvent.VK_CONTROL) {
            case KeyEvent.VK_META: toCheck = KeyEvent.META_DOWN_MASK; break;
            case KeyEvent.VK_CONTROL: toCheck = KeyEvent.CTRL_DOWN_MASK; break;
            case KeyEvent.VK_ALT: toCheck = KeyEvent.ALT_DOWN_MASK; break;
            case KeyEvent.VK_SHIFT: toCheck = KeyEvent.SHIFT_DOWN_MASK; break;
        }

        // The flag is only ever OR-ed in, so one key typed with Ctrl down keeps it set until the
        // next Ctrl press clears it.
        t_modifierConsumed |= (toCheck != 0 && testBit(e.getModifiersEx(), toCheck));
    }
    
    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        super.keyReleased(e);

        // Example: Ctrl down, then C typed, then Ctrl up leaves the flag set and skips the toggle,
        // while Ctrl down then up toggles.
        if (e.getKeyCode() == KeyEvent.VK_CONTROL && !t_modifierConsumed) {
            toggleModifier();
        }

        resumeRepaint();
    }
    
    protected void toggleModifier() {
    }
}
