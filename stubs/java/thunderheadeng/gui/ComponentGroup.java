/* Stand-in for the vendor's thunderheadeng.gui library (not available): a set of components shown, hidden or enabled together. */
package thunderheadeng.gui;

import java.awt.Component;

public class ComponentGroup {
    private final Component[] d_comps;

    public ComponentGroup(Component... comps) {
        d_comps = comps.clone();
    }

    public void setVisible(boolean visible) {
        for (Component c : d_comps) {
            c.setVisible(visible);
        }
    }

    public void setEnabled(boolean enabled) {
        for (Component c : d_comps) {
            c.setEnabled(enabled);
        }
    }
}
