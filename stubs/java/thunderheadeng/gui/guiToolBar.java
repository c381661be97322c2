/* Stand-in for the vendor's thunderheadeng.gui library (not available): tool bar. */
package thunderheadeng.gui;

import javax.swing.JToolBar;

public class guiToolBar extends JToolBar {
    private static final long serialVersionUID = 1L;

    public guiToolBar() {
        setRollover(true);
    }
}
