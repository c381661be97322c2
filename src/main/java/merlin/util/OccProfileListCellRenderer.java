/*
 * Shows each OccProfile in a Swing list as its name property, handing that string to the default
 * label renderer.
 */
package merlin.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.egress.agents.OccProfile;

public class OccProfileListCellRenderer extends DefaultListCellRenderer {
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		OccProfile p = (OccProfile) value;
		// A null value, such as an empty list selection, renders as an empty label.
		String name = (p != null ? p.getProperty(OccProfile.PROP_NAME) : "");
		return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
	}
}
