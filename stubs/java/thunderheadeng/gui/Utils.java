/* Stand-in for the vendor's thunderheadeng.gui library (not available): miscellaneous Swing helpers. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JToolBar;

public final class Utils {
    private Utils() {
    }

    /** Makes the tool bar's buttons non-focusable so they don't steal the keyboard focus. */
    public static void noToolBarFocus(JToolBar bar) {
        bar.setFocusable(false);
        for (Component c : bar.getComponents()) {
            c.setFocusable(false);
        }
        bar.addContainerListener(new java.awt.event.ContainerAdapter() {
            @Override
            public void componentAdded(java.awt.event.ContainerEvent e) {
                e.getChild().setFocusable(false);
            }
        });
    }
}
