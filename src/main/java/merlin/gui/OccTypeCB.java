/*
 * Combo box of the manager's occupant types, ordered by their string form, starting on the
 * manager's default type.
 */
package merlin.gui;

import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.OccAreaMgr;

import thunderheadeng.gui.guiComboBox;

public class OccTypeCB extends guiComboBox<IOccArea> {

	public OccTypeCB(OccAreaMgr occTypes) {
		super(new ToStringSortedSet<IOccArea>(occTypes.getTypes()));
		setSelectedItem(occTypes.getDefault());
	}

}
