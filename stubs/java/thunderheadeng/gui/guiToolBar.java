/* Stand-in for the vendor's thunderheadeng.gui library (not available): tool bar; its orientation is passed on to
   the tool bars it holds. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

public class guiToolBar extends JToolBar {
    private static final long serialVersionUID = 1L;

    public guiToolBar() {
        setRollover(true);
    }

    @Override
    public void setOrientation(int o) {
        super.setOrientation(o);
        for (Component c : getComponents()) {
            if (c instanceof JToolBar)
                ((JToolBar) c).setOrientation(o);
        }
    }
}
