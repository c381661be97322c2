/* Stand-in for the vendor's thunderheadeng.gui library (not available): label used in dialogs and panels. */
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class guiLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public guiLabel() {
    }

    public guiLabel(String text) {
        super(text);
    }

    public guiLabel(Icon icon) {
        super(icon);
    }
}
