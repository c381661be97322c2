/*
 * Shows each egress door by its name, and a null entry as the localized label "Nearest".
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.Intl;
import merlin.data.egress.geom.EgressDoor;

public class EgressDoorListCellRenderer extends DefaultListCellRenderer {

    public EgressDoorListCellRenderer() {}

    @Override
    public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
        // Each list entry must be an EgressDoor or null; any other value throws ClassCastException
        // here.
        final EgressDoor door = (EgressDoor)value;
        return super.getListCellRendererComponent(list, (door != null ? door.getName() : Intl.intl("Nearest")), index, isSelected, cellHasFocus);
    }

}
