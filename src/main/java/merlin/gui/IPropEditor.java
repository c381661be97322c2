package merlin.gui;

import java.awt.Component;

import thunderheadeng.gui.Validateable;

public interface IPropEditor extends Validateable
{
	public Component getComponent();
		/**
		 * This is the component that gets inserted into the Property Editor.
		 * It need not be 1-1 with the data it edits.
		 */

	public void commit();
		/**
		 * Copies the property editor changes to the curRec being edited.
		 */
}
