package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A control for picking a set of objects from a list of all available. It displays a simple text box of the selected objects and an
 * editor that opens a dialog for changing the value.
 * 
 * @param <T>
 *            The type of object selected.
 */
public class SetChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver {

	private final MerlinData d_data; // Where the data are kept.
	private boolean d_modified = false; // True if the value has been modified.
	private final JEditorPane d_editor; // The editor.
	private final String d_desc; // The field's description.
	private final String d_emptyDesc; // The text to show when there are no objects.
	private final Composite<? extends ICompElement> d_root; // The root of the objects to use.
	private final Class<T> d_clazz; // The class of object to choose.
	/**
	 * The optional filter or null for none.
	 */
	private final Predicate<T> d_filter;
	private List<T> d_availObjs; // The list of available objects.
	/**
	 * Null means mixed, an empty set means any object, and otherwise the set holds the chosen
	 * objects.
	 */
	private Set<T> d_objs; // The selected objects.

	/**
	 * Creates a new object chooser.
	 * 
	 * @param data
	 *            Where the data are kept.
	 * @param desc
	 *            The field's description.
	 * @param emptyDesc
	 *            The text to show when there are no objects.
	 * @param root
	 *            The root of the objects to use.
	 * @param clazz
	 *            The class of object to select.
	 * @param filter
	 *            Returns true if the object should be included in the list of available objects.
	 */
	public SetChooser(MerlinData data, String desc, String emptyDesc, Composite<? extends ICompElement> root,
			Class<T> clazz, Predicate<T> filter) {
		d_data = data;
		d_desc = desc;
		d_emptyDesc = emptyDesc;
		d_root = root;
		d_clazz = clazz;
		// Starting with an empty set makes the first updateAvailable skip the copy and show the
		// empty description.
		d_objs = Collections.emptySet();
		// A null filter becomes accept-all, so d_filter.test always has a predicate to call.
		d_filter = filter == null ? Filters.acceptAll(clazz) : filter;

		// Create the text field editor.
		d_editor = guiUtil.newHTMLLabel();
		d_editor.addHyperlinkListener(new HyperlinkListener() {

			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// A disabled editor ignores link clicks.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && d_editor.isEnabled()) {
					edit();
				}
			}

		});

		// Create the layout.
		GridBagHelper helper = new GridBagHelper(this);
		helper.addRow(d_editor, 1.0);
		helper.finalizeRows();

		// Finish initializing.
		d_data.getEvents().addObserver(this);
		// This must run before updateDesc can work, because updateDesc reads d_availObjs.
		updateAvailable();
	}

	/**
	 * Edits the set of objects.
	 */
	private void edit() {
		Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
		ObjDlg<T> dlg = new ObjDlg<T>(parent, d_desc, d_root);
		dlg.setObjs(d_availObjs, d_objs);
		// Any result other than 1 leaves the current value and modified flag as they were.
		if (dlg.doModal() != 1) {
			return;
		}
		setObjs(dlg.getObjs());
		// setObjs clears the modified flag, so the flag must be set after it.
		d_modified = true;
		getComm().touch(this);
	}

	@Override
	public void update(Events events) {
		// The list is rebuilt only when the events touch the chosen class.
		if (events.isAffected(d_clazz)) {
			updateAvailable();
		}
	}

	/**
	 * Called when the set of available objects changes.
	 */
	protected void updateAvailable() {
		// Update the list of available objects.
		d_availObjs = getAllAvailableObjs();

		// Remove unavailable objects.
		if (d_objs != null && !d_objs.isEmpty()) {
			// Copying before retainAll means the set handed to setObjs, or earlier returned by
			// getObjs, is never changed in place. The copy holds only selected objects still in
			// the new available list.
			d_objs = new LinkedIdentityHashSet<T>(d_objs);
			d_objs.retainAll(d_availObjs);
		}

		// Update the description.
		updateDesc();
	}

	@Override
	public void setModified(boolean isModified) {
		d_modified = isModified;
		super.setModified(isModified);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	/**
	 * Returns the list of all available objects.
	 */
	private List<T> getAllAvailableObjs() {
		List<T> objs = new ArrayList<T>();
		for (T obj : d_root.getDeepMembers(d_clazz)) {
			if (d_filter.test(obj)) {
				objs.add(obj);
			}
		}
		Collections.sort(objs, ObjSorter.INSTANCE);
		return objs;
	}

	/**
	 * Sets the selected objects.
	 * 
	 * @param objs
	 *            The objects.
	 */
	public void setObjs(Set<T> objs) {
		d_objs = objs;
		updateDesc();
		// A value set from outside becomes the unmodified baseline.
		d_modified = false;
	}

	/**
	 * Returns the selected objects.
	 * 
	 * @return The objects.
	 */
	public Set<T> getObjs() {
		return d_objs;
	}

	/**
	 * Updates the description.
	 */
	protected void updateDesc() {
		// Get the object names.
		String desc = null;
		if (d_objs == null) {
			desc = Intl.intl("[mixed]");
		} else if (d_objs.isEmpty()) {
			desc = "[" + d_emptyDesc + "]";
		} else {
			// Sorting a copy gives the same order as the dialog list, whatever order the set
			// iterates in.
			List<T> sortedObjs = new ArrayList<T>(d_objs);
			Collections.sort(sortedObjs, ObjSorter.INSTANCE);
			desc = "";
			for (IMerlinObj obj : sortedObjs) {
				if (!desc.isEmpty()) {
					desc += "; ";
				}
				desc += MerlinUtil.getName(obj);
			}
		}

		// Shorten the names to fit the dialog.
		String shortDesc = guiUtil.shorten(desc, 100, d_editor.getFontMetrics(d_editor.getFont()));
		// When the text is cut to fit, the full list appears in the tooltip instead.
		boolean wasShortened = !shortDesc.equals(desc);

		// Set the editor text.
		final String str;
		// With nothing available there is no link to click, so the dialog cannot be opened.
		if (!d_availObjs.isEmpty()) {
			// Wrap the text in a link so it can be clicked to edit.
			str = "<html><a href=\"blank\">" + shortDesc + "</a></html>";
		} else {
			str = shortDesc;
		}
		d_editor.setText(str);

		// Set the tooltip text.
		if (wasShortened) {
			d_editor.setToolTipText(desc);
		} else {
			d_editor.setToolTipText(null);
		}
	}

	/**
	 * This class is a header renderer for boolean columns. There is a box that is checked or unchecked and a mouse listener on
	 * the table header so the user can click it.
	 */
	private static class BooleanRenderer extends JCheckBox implements TableCellRenderer, MouseListener {

		/**
		 * Constructs a new BooleanRenderer object.
		 */
		public BooleanRenderer() {
			setHorizontalAlignment(JLabel.CENTER);
		}

		/**
		 * Returns the component to use for the given boolean cell.
		 * 
		 * @param table
		 *            The table.
		 * @param value
		 *            The value.
		 * @param isSelected
		 *            True if the cell is selected.
		 * @param hasFocus
		 *            True if the cell has focus.
		 * @param row
		 *            The cell row.
		 * @param column
		 *            The cell column.
		 * @return The component.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Set the mouse listener for the table header so clicking it toggles the box.
			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					// Remove any previous registration so the listener is only added once.
					header.removeMouseListener(this);
					header.addMouseListener(this);
				}
			}
			return this;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			JTableHeader header = (JTableHeader) e.getSource();
			JTable table = header.getTable();
			int col = header.columnAtPoint(e.getPoint());
			if (table != null && table.isEnabled() && col >= 0
					&& header.getColumnModel().getColumn(col).getHeaderRenderer() == this) {
				doClick(0);
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
		}

		@Override
		public void mouseReleased(MouseEvent e) {
		}

		/**
		 * The border to use when a cell does not have the focus.
		 */
		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	}

	/**
	 * The dialog box for selecting the objects.
	 */
	private static class ObjDlg<T extends IMerlinObj> extends guiDialog {

		private final guiRadioButton d_anyBtn; // The "any" button.
		private final guiRadioButton d_chooseBtn; // The "choose" button.
		private final guiTable d_table; // The list of objects.
		private final BooleanRenderer d_enabledRend; // The enabled column header renderer.
		private final Composite<? extends ICompElement> d_root; // The root of the shown tree.

		/**
		 * Creates a new dialog. Call setObjs before showing dialog to setup objects.
		 * 
		 * @param parent
		 *            The parent window.
		 * @param desc
		 *            The object description.
		 * @param root
		 *            The root of the shown tree.
		 */
		public ObjDlg(Window parent, String desc, Composite<? extends ICompElement> root) {
			super(parent, desc, 9);
			d_root = root;
			d_anyBtn = new guiRadioButton(Intl.intl("Any"));
			d_chooseBtn = new guiRadioButton(Intl.intl("Choose"));
			// Grouping the two buttons makes them mutually exclusive.
			new guiButtonGroup(new AbstractButton[] { d_anyBtn, d_chooseBtn });
			ObjTableModel model = new ObjTableModel();
			// Column 0 holds the check state and column 1 holds the object itself.
			model.setColumnCount(2);
			d_table = new guiTable(model, ListSelectionModel.SINGLE_SELECTION);
			d_table.setRowSelectionAllowed(true);
			d_table.setColumnSelectionAllowed(false);
			d_table.setShowVerticalLines(false);
			d_enabledRend = new BooleanRenderer();
			
			// Whether to show the group path in the name column.
			final boolean[] showPath = { false };
			
			// Configure the enabled column.
			TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
			// A header value is still needed for sizeWidthToFit to measure the column, though this
			// renderer ignores it.
			enabledCol.setHeaderValue(Boolean.FALSE); // the value is just used to set column width, render does actual display
			enabledCol.setHeaderRenderer(d_enabledRend);
			enabledCol.setCellRenderer(d_table.getDefaultRenderer(Boolean.class));
			enabledCol.setCellEditor(d_table.getDefaultEditor(Boolean.class));

			// Configure the name column.
			TableColumn nameCol = d_table.getColumnModel().getColumn(1);
			nameCol.setHeaderValue(desc);
			
			// Have clicking anywhere in the name column toggle checked state.
			MouseAdapter mouseListener = new MouseAdapter() {
				
				@Override
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						int x = e.getPoint().x;
						int y = e.getPoint().y;
						int col = d_table.columnAtPoint(new Point(x, y));
						// Only the name column is handled here, because column 0 already toggles
						// through its own cell editor.
						if (col == 1) {
							int row = d_table.rowAtPoint(new Point(x, y));
							Boolean oldValue = (Boolean) d_table.getValueAt(row, 0);
							// A null cell counts as unchecked, so the first click checks it.
							Boolean newValue = oldValue == null ? true : !oldValue;
							d_table.setValueAt(newValue, row, 0);
						}
					}
				}

			};
			d_table.addMouseListener(mouseListener);
			
			// Create the name column renderer.
			nameCol.setCellRenderer(new DefaultTableCellRenderer() {
				
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					// Column 1 holds the objects placed there by setObjs, so the cast matches what
					// was stored.
					setText(format((T) value, showPath[0], d_root));
					return renderer;
				}
				
			});
			
			// Have toggling the header toggle all values.
			final Semaphore lock = new Semaphore(1); // used to prevent recursion when setting values
			d_enabledRend.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (!lock.tryAcquire()) {
						return;
					}
					for (int i = 0; i < d_table.getModel().getRowCount(); i++) {
						// Every setValueAt fires tableChanged, and the lock makes that listener
						// return early. Without it, the header box would be reset to
						// areAllEnabled() after the first row, and isSelected() would change
						// partway through the loop.
						d_table.setValueAt(d_enabledRend.isSelected(), i, 0);
					}
					lock.release();
					// The header check box is only a renderer, so it must be repainted to show its
					// new state.
					d_table.getTableHeader().repaint();
				}

			});
			
			// Have setting cell values update the enabled renderer.
			d_table.getModel().addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent e) {
					// A change made by the header's own action listener is skipped here. The
					// header state was already set by the click.
					if (!lock.tryAcquire()) {
						return;
					}
					if (e.getColumn() == 0) {
						boolean allEnabled = areAllEnabled();
						d_enabledRend.setSelected(allEnabled);
						// Repainting makes the header box show the recomputed all-checked state.
						d_table.getTableHeader().repaint();
					}
					lock.release();
				}

			});

			// Show the number of selected objects.
			final guiLabel countLbl = new guiLabel("test"); // label values will be replaced by listeners
			countLbl.setFont(countLbl.getFont().deriveFont(Font.BOLD));
			d_table.getModel().addTableModelListener(new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent e) {
					int count = getEnabledCount();
					// A count of exactly 1 uses the singular message, and every other count,
					// including 0, uses the plural form.
					String desc = count == 1 ? Intl.intl("1 object selected.") : String.format(Intl.intl("%d objects selected."),
							count);
					countLbl.setText(desc);
				}

			});
			guiCheckBox showPathChk = new guiCheckBox(Intl.intl("Show groups"));
			showPathChk.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					showPath[0] = showPathChk.isSelected();
					d_table.repaint();
				}
				
			});
			// Enable the table when choosing objects.
			LinkStatus.link(d_chooseBtn, d_table, countLbl, showPathChk);
			JScrollPane scroller = new JScrollPane(d_table);
			scroller.setPreferredSize(new Dimension(150, 120));

			// Create the contents.
			GridBagHelper helper = new GridBagHelper(getDialogPane());
			helper.addRow(d_anyBtn);
			helper.addRow(d_chooseBtn);
			helper.indent();
			helper.addRow(scroller, new double[] { 1.0, 1.0 });
			helper.addRow(countLbl);
			helper.addRow(showPathChk);
			// This runs after the header renderer is set, so the column is sized to fit the header
			// check box.
			enabledCol.sizeWidthToFit();
			setResizable(true);
		}
		
		/**
		 * Returns the formatted object name.
		 * 
		 * @param obj
		 *            The object.
		 * @param showPath
		 *            True to show the path to the object.
		 * @param root
		 *            The root for the path.
		 * @return The formatted name.
		 */
		private static <T extends IMerlinObj> String format(T obj, boolean showPath, Composite<? extends ICompElement> root) {
			final MerlinData data = MerlinApp.getApp().getData();
			if (showPath) {
				// Unnamed and non-IMerlinObj path elements are skipped. For example, elements
				// named "A", "" and "B" give "A->B".
				Object[] path = data.hierarchy.getPath(obj, root, false);
				String name = "";
				for (int z = 0; z < path.length; z++) {
					Object element = path[z];
					if (element instanceof IMerlinObj) {
						String elemName = MerlinUtil.getName((IMerlinObj) element);
						if (elemName != null && !elemName.isEmpty()) {
							if (!name.isEmpty()) {
								name += "->";
							}
							name += elemName;
						}
					}
				}
				return name;
			} else {
				return MerlinUtil.getName(obj);
			}
		}

		/**
		 * Sets the set of available objects.
		 * 
		 * @param availObjs
		 *            The list of available objects.
		 * @param objs
		 *            The objects.
		 */
		public void setObjs(List<T> availObjs, Set<T> objs) {
			final DefaultTableModel model = (DefaultTableModel) d_table.getModel();
			model.setRowCount(availObjs.size());
			for (int i = 0; i < availObjs.size(); i++) {
				IMerlinObj obj = availObjs.get(i);
				// The "any" state (an empty set) checks every row, and the mixed state (null)
				// checks none.
				model.setValueAt(objs != null && (objs.isEmpty() || objs.contains(obj)), i, 0);
				model.setValueAt(obj, i, 1);
			}
			// In the mixed state neither radio button is selected, and getObjs returns null unless
			// the user picks one.
			if (objs == null) {
				d_anyBtn.setSelected(false);
				d_chooseBtn.setSelected(false);
			} else if (objs.isEmpty()) {
				d_anyBtn.setSelected(true);
			} else {
				d_chooseBtn.setSelected(true);
			}
		}

		/**
		 * Returns the set of objects.
		 * 
		 * @return The set of objects or null for mixed.
		 */
		public Set<T> getObjs() {
			if (d_anyBtn.isSelected()) {
				return Collections.emptySet();
			} else if (d_chooseBtn.isSelected()) {
				Set<T> objs = new LinkedIdentityHashSet<T>();
				final TableModel model = d_table.getModel();
				for (int i = 0; i < model.getRowCount(); i++) {
					if ((Boolean) model.getValueAt(i, 0)) {
						objs.add((T) model.getValueAt(i, 1));
					}
				}
				return objs;
			} else {
				return null;
			}
		}

		/**
		 * Returns true if all items in the table are enabled.
		 */
		private boolean areAllEnabled() {
			// With no rows both counts are 0, so the header box shows as checked.
			return getEnabledCount() == d_table.getRowCount();
        }

		/**
		 * Returns the number of enabled items.
		 * 
		 * @return The number of enabled items.
		 */
		private int getEnabledCount() {
			int count = 0;
			for (int row = 0; row < d_table.getRowCount(); row++) {
				Boolean row0 = (Boolean) d_table.getValueAt(row, 0);
				if (row0 != null && row0) {
					count++;
				}
			}
			return count;
        }
		
		/**
		 * The object table model.
		 */
		private static class ObjTableModel extends DefaultTableModel {
			
			@Override
			public boolean isCellEditable(int row, int column) {
				// Only the check box column can be edited, and name clicks go through the table
				// mouse listener instead.
				return column == 0;
			}
			
		}

	}

	/**
	 * This class is a comparator for IMerlinObj objects.
	 */
	private static class ObjSorter<T extends IMerlinObj> implements Comparator<T> {

		/**
		 * The one and only instance.
		 */
		public static final ObjSorter INSTANCE = new ObjSorter();

		@Override
		public int compare(T o1, T o2) {
			// Names are compared case-insensitively. Collections.sort is stable, so equal names
			// keep the order from getDeepMembers.
			return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
		}

	}

}
