package merlin.gui;

import java.awt.Component;

public interface IPropEditCommand
{
	/**
	 * Called when the active editor component changes.
	 *
	 * towardActive is true if the property editor should connect the new
	 * active editor component to the command (enable, add observers, add
	 * action listeners, etc.)
	 */

	void updateProp(Component oldEditor, boolean towardActive);
}
