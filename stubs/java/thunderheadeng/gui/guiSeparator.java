/* Stand-in for the vendor's thunderheadeng.gui library (not available): horizontal separator line. */
package thunderheadeng.gui;

import javax.swing.JSeparator;

public class guiSeparator extends JSeparator {
    private static final long serialVersionUID = 1L;

    public guiSeparator() {
        super(HORIZONTAL);
    }
}
