/* Stand-in for the vendor's thunderheadeng.gui library (not available): enables components while a master button is selected (and, for link2, enabled). */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.AbstractButton;

public final class LinkStatus {
    private LinkStatus() {
    }

    /** Enables the slaves while master is selected (now and on every change). */
    public static void link(AbstractButton master, Component... slaves) {
        Runnable update = () -> {
            boolean on = master.isSelected();
            for (Component c : slaves) {
                c.setEnabled(on);
            }
        };
        master.addItemListener(e -> update.run());
        master.addChangeListener(e -> update.run());
        update.run();
    }

    /** Like link, but the slaves are also disabled while master is disabled (for nested check boxes). */
    public static void link2(AbstractButton master, Component... slaves) {
        Runnable update = () -> {
            boolean on = master.isSelected() && master.isEnabled();
            for (Component c : slaves) {
                c.setEnabled(on);
            }
        };
        master.addItemListener(e -> update.run());
        master.addChangeListener(e -> update.run());
        master.addPropertyChangeListener("enabled", e -> update.run());
        update.run();
    }
}
