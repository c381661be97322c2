/*
 * Shows the name and width of a set of selected composite elements in a modal dialog and writes
 * back only the fields the user changed. The dialog hands load and store straight to its
 * PropsPanel, which reads each property across the whole set and writes it to every element in the
 * set.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Set;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.EgressDoor;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;

/**
 * Dialog for editing door properties.
 */
public class EditDoorDlg extends guiDialog {

	private PropsPanel d_props;

	public EditDoorDlg(JFrame parent) {
		super(parent, Intl.intl("Edit Door"), 9);
		d_props = new PropsPanel();

		Container pane = getDialogPane();
		pane.setLayout(new BorderLayout());
		pane.add(d_props, BorderLayout.CENTER);
	}

	public void load(Set<ICompElement> comps) {
		d_props.load(comps);
	}

	public void store(Set<ICompElement> comps) {
		d_props.store(comps);
	}

	/**
	 * Panel allowing editing of basic door properties.
	 */
	private static class PropsPanel extends guiPanel {

		private guiLabel			d_labName		= new guiLabel(Intl.intl("Name:")),
									d_labWidth		= new guiLabel(Intl.intl("Width:")),
									d_labEffWid		= new guiLabel(Intl.intl("Eff. Width:"));
		/**
		 * MerlinUDF(6) fields carry a unit with the number, which load fills as a UnitDouble.
		 */
		private guiTextField		d_fldName		= new guiTextField();
		private guiUnitDoubleField	d_fldWidth		= new MerlinUDF(6),
									d_fldEffWid		= new MerlinUDF(6);

		public PropsPanel() {
			d_fldEffWid.aliasValue(null, new String[] {Intl.intl("DOOR_WIDTH")});
			// Name and width are shown read-only here.
			d_fldName.setEditable(false);
			d_fldWidth.setEditable(false);

			setLayout(new GridBagLayout());

			int y = 0;
			GridBagUtil.add(this, d_labName, 0, y, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldName, 1, y, 1, 1, 0, 0, 12, 0, 0, 0, 0, GridBagConstraints.WEST);
			++y;
			GridBagUtil.add(this, d_labWidth, 0, y, 1, 1, 0, 0, 12, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldWidth, 1, y, 1, 1, 0, 0, 12, 0, 0, 0, 0, GridBagConstraints.WEST);
			++y;
			GridBagUtil.add(this, d_labEffWid, 0, y, 1, 1, 0, 0, 0, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldEffWid, 1, y, 1, 1, 0, 0, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
		}

		/**
		 * Composite.getProperty reads one property across the set; any result that is not a String
		 * leaves the name blank.
		 */
		public void load(Set<ICompElement> comps) {
			Object temp;

			// Name
			temp = Composite.getProperty(NamedMerlinObj.NAME, comps);
			String name = temp instanceof String ? (String) temp : "";
			d_fldName.setValue(name);

			// Width
			temp = Composite.getProperty(EgressDoor.WIDTH, comps);
			// The width is taken as metres; a result that is not a Double falls back to 0 m.
			UnitDouble width = temp instanceof Double
					? new UnitDouble((Double) temp, SI.METER)
					: new UnitDouble(0, SI.METER);
			d_fldWidth.setValue(width);
		}

		/**
		 * Writes only fields whose isModified is set, so untouched properties keep their existing
		 * values across the set.
		 */
		public void store(Set<ICompElement> comps) {
			if (d_fldName.isModified()) {
				Composite.setProperty(NamedMerlinObj.NAME, d_fldName.getValue(), comps);
			}
			if (d_fldWidth.isModified()) {
				Composite.setProperty(EgressDoor.WIDTH, d_fldWidth.getValue(), comps);
			}
		}
	}
}
