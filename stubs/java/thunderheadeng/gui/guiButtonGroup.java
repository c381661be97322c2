/* Stand-in for the vendor's thunderheadeng.gui library (not available): button group created from its buttons. */
package thunderheadeng.gui;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

public class guiButtonGroup extends ButtonGroup {
    private static final long serialVersionUID = 1L;

    public guiButtonGroup(AbstractButton... buttons) {
        for (AbstractButton b : buttons) {
            add(b);
        }
    }
}
