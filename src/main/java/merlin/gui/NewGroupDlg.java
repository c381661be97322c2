/*
 * Dialog that asks for a parent group and a name for a new group. The parent list comes from a
 * NodeComboModel built over the given roots and filter. Its starting choice is the explicit
 * parent, or else the first object of the requested type that the selection returns. Callers read
 * the results through getParentGroup and getNewGroupName once validateData has accepted a
 * non-empty name.
 */
package merlin.gui;

import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.function.Predicate;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;

public class NewGroupDlg<T extends IMerlinObj> extends guiDialog {

	private MerlinData d_mediator;
	private NodeComboBox<T> d_group;
	private guiTextField d_newGroupFld;
	
	public NewGroupDlg(JFrame parent, MerlinData mediator, Collection<? extends T> roots, T parentGrp, Class<T> classType, Predicate<? super T> filter, String defaultName) {
		super(parent, Intl.intl("Create Group"), 9);
		d_mediator = mediator;
		
		d_newGroupFld = new guiTextField(defaultName);

		// With no explicit parent, the first element the selection returns for classType is used
		// instead. If both are absent, the combo box keeps whatever selection the model chose when
		// it was built.
		T selectedParent = parentGrp;
		if (selectedParent == null) {
			Collection<T> sel = mediator.selection.getSelectedWithChildren(classType);
			if (!sel.isEmpty()) {
				selectedParent = sel.iterator().next(); 
			}
		}

		// setup group combobox
		NodeComboModel<T> cbm = new NodeComboModel<T>(d_mediator, classType, new NodeComboModel.RootFinder<T>() {
			public Collection<? extends T> getRoots(MerlinData mediator) { return roots; }
			public boolean includeRoot() {	return true; }
			public Predicate<? super T> getFilter(MerlinData mediator) { return filter; }
		});
		d_group = new NodeComboBox<T>(cbm);
		
		if (selectedParent != null) {
			d_group.setSelectedNode(selectedParent);
		}
		
		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		
		int y = 0;
		// Row 0 holds the parent combo box and row 1 the name field; only the right-hand column
		// takes extra width.
		GridBagUtil.add(p, new guiLabel(Intl.intl("Parent Group")+":"), 0, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p, d_group, 1, y++, 1, 1, 0, 6, 0, 0, 1, 1.0, 1.0, 17);
		GridBagUtil.add(p, new guiLabel(Intl.intl("Group Name")+":"), 0, y, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p, d_newGroupFld, 1, y, 1, 1, 6, 6, 0, 0, 1, 1.0, 1.0, 17);
	}
	
	public T getParentGroup() {
		return d_group.getSelectedNode();
	}
	
	public String getNewGroupName() {
		return d_newGroupFld.getText();
	}
	
	public boolean validateData(boolean okButton, boolean canChangePg) {
		if (!super.validateData(okButton, canChangePg)) {
			return false;
		}
		
		String nm = getNewGroupName();
		// Only the exact empty string is rejected, so a name made of spaces passes.
		if (nm.equals("")) {
			showMessageBox(Intl.intl("Error: Please enter a name for the group."));
			requestFocusHack();
			return false;
		}
		
		return true;
	}

}
