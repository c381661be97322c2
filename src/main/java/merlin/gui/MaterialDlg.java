/*
 * Lets the user pick a material from the database and manage the database's materials. The
 * constructor fills a single-selection list from the database's flattened materials, optionally
 * led by a null row, and wires three buttons to private handlers. Each handler keeps the database
 * and the list model in step. Adding writes to the database first and appends to the list only
 * when that succeeds. Editing changes the selected material in place, rewrites its file and
 * repaints. Deleting removes the material from both. Callers read the choice through
 * getSelectedEntry.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.image.Image;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.Texture;

/**
 * Lists the materials of the material database: choose one, add a material
 * from an image file (written to the database folder), edit a material's
 * size, or delete one.
 */
public class MaterialDlg extends guiDialog {

	private final MaterialDB d_db;
	private final DefaultListModel<Material> d_model = new DefaultListModel<>();
	private final JList<Material> d_list = new JList<>(d_model);

	public MaterialDlg(JFrame owner, MaterialDB db, Material selected, boolean allowNull) {
		super(owner, Intl.intl("Materials"), 9);
		d_db = db;

		if (allowNull) d_model.addElement(null);
		for (Material mat : db.flatten(Material.class)) d_model.addElement(mat);
		d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// If the material is not in the model, this selects nothing, since a new list starts with
		// no selection.
		d_list.setSelectedValue(selected, true);
		d_list.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean sel, boolean focus) {
				// The renderer passes the name text rather than the Material itself, so the base
				// renderer shows the name instead of the object's toString.
				String text = value == null ? Intl.intl("<none>") : ((Material) value).getName();
				return super.getListCellRendererComponent(list, text, index, sel, focus);
			}
		});

		JButton addBtn = new JButton(Intl.intl("Add..."));
		addBtn.addActionListener(e -> addMaterial());
		JButton editBtn = new JButton(Intl.intl("Edit..."));
		editBtn.addActionListener(e -> editMaterial());
		JButton delBtn = new JButton(Intl.intl("Delete"));
		delBtn.addActionListener(e -> deleteMaterial());

		guiPanel p = getDialogPane();
		p.setLayout(new GridBagLayout());
		JScrollPane scroll = new JScrollPane(d_list);
		GridBagUtil.add(p, scroll, 0, 0, 1, 4, 0, 0, 0, 0, 1, 1.0, 1.0, 17);
		GridBagUtil.add(p, addBtn, 1, 0, 1, 1, 0, 6, 0, 0, 2, 0.0, 0.0, 11);
		GridBagUtil.add(p, editBtn, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 11);
		GridBagUtil.add(p, delBtn, 1, 2, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 11);
	}

	public Material getSelectedEntry() {
		return d_list.getSelectedValue();
	}

	private void addMaterial() {
		String[] filters = d_db.getFileFilters();
		File file = guiUtil.getOpenFile(this, "LastDir.Material", filters);
		// A null file means the chooser was cancelled, so nothing is added.
		if (file == null) return;
		Image image = MaterialDB.loadImage(file.getAbsolutePath());
		if (image == null) {
			showMessageBox(String.format(Intl.intl("Could not read image %s."), file.getPath()));
			return;
		}
		// The new material is named after the file without its extension. Its attributes are a
		// white colour with the loaded image as a repeated texture.
		Material mat = new Material(guiUtil.getFileNameNoExt(file.getName()),
				new MatAttrs(Color.WHITE, Texture.repeated(image), 1));
		// If either database call throws, its message is shown and the list is left unchanged.
		try {
			d_db.add(mat);
			d_db.importToDB(mat);
		} catch (Exception ex) {
			showMessageBox(ex.getMessage());
			return;
		}
		d_model.addElement(mat);
		d_list.setSelectedValue(mat, true);
	}

	private void editMaterial() {
		Material mat = getSelectedEntry();
		if (mat == null) return;
		// Both fields hold lengths and start at the material's current size.
		MerlinUDF width = new MerlinUDF(UnitSystem.LENGTH);
		MerlinUDF height = new MerlinUDF(UnitSystem.LENGTH);
		width.setValue(mat.getWidth());
		height.setValue(mat.getHeight());
		guiPanel p = new guiPanel(new GridBagLayout());
		GridBagUtil.add(p, new guiLabel(Intl.intl("Width:")), 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p, width, 1, 0, 1, 1, 0, 6, 0, 0, 2, 1.0, 0.0, 17);
		GridBagUtil.add(p, new guiLabel(Intl.intl("Height:")), 0, 1, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p, height, 1, 1, 1, 1, 6, 6, 0, 0, 2, 1.0, 0.0, 17);
		// Cancel, or closing the prompt, returns before the material is touched.
		if (JOptionPane.showConfirmDialog(this, p, mat.getName(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		// The size is set in memory before the file is written. If writing fails, the message is
		// shown but the new size stays on the material.
		mat.setSize(width.getValue(), height.getValue());
		try {
			d_db.updateFile(mat);
		} catch (Exception ex) {
			showMessageBox(ex.getMessage());
		}
		// The list is repainted whether or not the file update succeeded.
		d_list.repaint();
	}

	private void deleteMaterial() {
		Material mat = getSelectedEntry();
		if (mat == null) return;
		// The material is removed from the database first, then from the list. The handler does
		// not ask the user to confirm.
		d_db.remove(mat, true);
		d_model.removeElement(mat);
	}
}
