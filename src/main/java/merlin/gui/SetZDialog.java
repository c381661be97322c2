package merlin.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

import merlin.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;

/**
 * This class is a dialog for setting or editing a Z field.
 */
public class SetZDialog extends guiDialog {

	private final guiValueField<UnitDouble> d_field; // The value field.
	private guiRadioButton d_absoluteRB;    // The absolute radio button.
	private guiRadioButton d_relativeRB;    // The relative radio button.

	/**
	 * Creates a new dialog.
	 * 
	 * @param parent
	 *            The parent frame.
	 * @param field
	 *            The Z field.
	 * @param value
	 *            The current Z value.
	 */
	public SetZDialog(JFrame parent, MerlinUDF field, UnitDouble value) {
		super(parent, Intl.intl("Set Z"), 9);
		d_field = field;
		d_field.setValue(value);
		d_absoluteRB = new guiRadioButton(Intl.intl("Absolute"));
		d_absoluteRB.setSelected(true);
		d_relativeRB = new guiRadioButton(Intl.intl("Relative"));
		new guiButtonGroup(new AbstractButton[] { d_absoluteRB, d_relativeRB });

		// Create the dialog.
		guiPanel pane = getDialogPane();
		pane.setLayout(new GridBagLayout());
		int row = 0;
		GridBagUtil.add(pane, d_field, 0, row, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(pane, d_absoluteRB, 0, row, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		row++;
		GridBagUtil.add(pane, d_relativeRB, 0, row, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.addGlue(pane);
	}
	
	/**
	 * Returns the z value.
	 * 
	 * @return The value.
	 */
	public UnitDouble getValue() {
		return (UnitDouble) d_field.getValue();
	}
	
	/**
	 * Returns the absolute flag.
	 * 
	 * @return True if absolute.
	 */
	public boolean getAbsolute() {
		return d_absoluteRB.isSelected();
	}
	
}
