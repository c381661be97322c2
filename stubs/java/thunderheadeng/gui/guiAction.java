/* Stand-in for the vendor's thunderheadeng.gui library (not available): base class of plain Swing actions. */
package thunderheadeng.gui;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public abstract class guiAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    public guiAction(String name) {
        super(name);
    }

    public guiAction(String name, Icon icon) {
        super(name, icon);
    }
}
