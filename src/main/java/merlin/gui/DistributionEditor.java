/*
 * Shows a weighted mix of objects of one type, drawn from one Composite, as a one-line HTML
 * summary, and lets the user edit the mix in a modal table dialog. The weights live in
 * d_distribution as fractions summing to 1, while the dialog shows and edits them as percentages
 * summing to 100. Clicking the summary link opens DistDlg; on OK a changed map is stored and the
 * editor marks itself modified. Data events for the edited type rebuild the list of allowed
 * objects, prune the map to that list and refill any shortfall. Each change ends by redrawing the
 * summary.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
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
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.stat.IUrn;
import merlin.data.stat.UrnUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

/**
 * T is the edited object type; Modifiable lets an owning dialog ask whether the user changed the
 * mix, and IEventObserver delivers data changes to update.
 */
public class DistributionEditor<T extends IMerlinObj> extends guiPanel
		implements Modifiable, IEventObserver {

	private final MerlinData d_data;
	private boolean d_modified = false;
	private final JEditorPane d_editor;
	private final String d_desc;
	private final Composite<? extends ICompElement> d_root;
	private final Class<T> d_clazz;
	private final Predicate<T> d_filter;
	/**
	 * Allowed objects sorted case-insensitively by name; index 0 receives any weight shortfall in
	 * updateAvailable, and the summary is a link only when this holds more than one object.
	 */
	private List<T> d_availObjs;
	/**
	 * Object-to-fraction weights, e.g. 0.25 for 25%; a null map stands for a mixed state, shown as
	 * "[mixed]" and loaded into the dialog with blank percentages.
	 */
	private Map<T, Double> d_distribution;

	/**
	 * Constructor.
	 * @param data
	 * @param desc description of this editor, used in Distribution
	 * Editing popup
	 * @param root only allow object to be used from this Composite
	 * @param clazz desired type of object
	 * @param predicate filters which objects to allow for distribution. May
	 * be null, in which case all objects are allowed
	 */
	public DistributionEditor(MerlinData data, String desc, Composite<? extends ICompElement> root, Class<T> clazz, Predicate<T> predicate) {
		d_data = data;
		d_desc = desc;
		d_root = root;
		d_clazz = clazz;
		// Starts empty; updateAvailable at the end of the constructor then gives the whole weight
		// to the first available object, e.g. {first: 1.0}.
		d_distribution = Collections.emptyMap();
		d_filter = predicate != null ? predicate : Filters.acceptAll(clazz);

		d_editor = guiUtil.newHTMLLabel();
		d_editor.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					// The dialog opens only while the label is enabled, so a disabled editor still
					// shows its mix but cannot be edited.
					if (d_editor.isEnabled()) {
						edit();
					}
				}
			}

		});

		GridBagHelper gbh = new GridBagHelper(this);
		gbh.addRow(d_editor, 1d);
		gbh.finalizeRows();

		// Registers for data events so update can refresh the allowed objects when they change.
		d_data.getEvents().addObserver(this);

		// Must run after d_editor exists, since it ends in updateDesc, which writes to the label
		// and measures its font.
		updateAvailable();

		// Fixes the preferred width at 200 pixels while keeping the label's own height.
		d_editor.setPreferredSize(new Dimension(200, d_editor.getPreferredSize().height));
	}

	/**
	 * Opens the dialog preloaded with the available objects and current weights; cancelling, or
	 * returning an unchanged map, leaves the editor untouched.
	 */
	private void edit() {
		Window parent = (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
		DistDlg<T> d = new DistDlg<T>(parent, d_desc, d_root);
		d.setDistribution(d_availObjs, d_distribution);
		// Any result other than 1 is treated as a cancel.
		if (d.doModal() != 1) {
			return;
		}
		Map<T, Double> newDist = d.getDistribution();
		if (!theUtil.equal(newDist, d_distribution)) {
			// setDistribution clears d_modified, so the flag must be set after it; touch then
			// reports the change to the surrounding comm.
			setDistribution(newDist);
			d_modified = true;
			getComm().touch(this);
		}
	}

	@Override
	public void update(Events ev) {
		if (ev.isAffected(d_clazz)) {
			updateAvailable();
		}
	}

	/**
	 * Rebuilds the allowed list, drops weights for objects no longer allowed and tops the sum back
	 * up to 1. Example: {A: 0.5, B: 0.5} with B removed becomes {A: 0.5}; the missing 0.5 goes to
	 * the first available object, giving {A: 1.0} if A sorts first, or {A: 0.5, C: 0.5} if C does.
	 */
	public void updateAvailable() {
		d_availObjs = getAllAvailableObjs();
		if (d_distribution != null) {
			// Rebuilding into a new LinkedIdentityHashMap gives a mutable map, which the
			// unmodifiable empty map set in the constructor is not, before retainAll and put
			// change it.
			d_distribution = new LinkedIdentityHashMap<>(d_distribution);
			d_distribution.keySet().retainAll(d_availObjs);
			/*
			 * ensure percentage sum still adds to 1; if not, adjust first item to
			 * ensure it does
			 */
			double fp = sum(d_distribution.values());
			if (theUtil.lt(fp, 1d, 1.0e-6)) {
				// A shortfall can only be filled when at least one object is available.
				assert !d_availObjs.isEmpty();
				T item = d_availObjs.get(0);
				double weight = d_distribution.containsKey(item) ? d_distribution.get(item) : 0d;
				weight += 1d - fp;
				d_distribution.put(item, weight);
			}
		}
		updateDesc();
	}

	private static double sum(Collection<Double> items) {
		double sum = 0;
		for (double d : items) {
			sum += d;
		}
		return sum;
	}

	@Override
	public void setModified(boolean modified) {
		// Keeps the local flag and the base panel's state in step; EditOccGroupDlg calls this to
		// clear the flag after loading.
		d_modified = modified;
		super.setModified(modified);
	}

	@Override
	public boolean isModified() {
		return d_modified;
	}

	/**
	 * Collects the deep members of d_root of the edited class that pass the filter, sorted by name
	 * through ObjSorter, so the list order and the dialog's row order are stable.
	 */
	private List<T> getAllAvailableObjs() {
		List<T> list = new ArrayList<>();
		for (T o : d_root.getDeepMembers(d_clazz)) {
			if (d_filter.test(o)) {
				list.add(o);
			}
		}
		Collections.sort(list, ObjSorter.INSTANCE);
		return list;
	}

	public List<T> getAvailable() {
		return d_availObjs;
	}

	/**
	 * Replaces the allowed list without pruning d_distribution against it; only the summary is
	 * redrawn.
	 */
	public void setAvailable(List<T> list) {
		d_availObjs = list;
		updateDesc();
	}

	public void setDistribution(IUrn<T> dist) {
		setDistribution(dist.getWeights());
	}

	/**
	 * Loading a distribution is not a user edit, so the modified flag is cleared here; edit sets
	 * it again after calling this. The given map is held by reference.
	 */
	protected void setDistribution(Map<T, Double> dist) {
		d_distribution = dist;
		updateDesc();
		d_modified = false;
	}

	public IUrn<T> getDistribution() {
		return UrnUtil.newUrn(d_distribution);
	}

	/**
	 * Builds the summary: "[mixed]" for a null map, the bare name for a single entry, and
	 * otherwise entries ordered by weight and then name, e.g. {A: 0.25, B: 0.75} gives "75.0% B;
	 * 25.0% A". An empty map yields an empty string.
	 */
	protected void updateDesc() {
		String desc = null;
		if (d_distribution == null) {
			desc = Intl.intl("[mixed]");
		}
		else if (d_distribution.size() == 1) {
			T obj = d_distribution.keySet().iterator().next();
			desc = MerlinUtil.getName(obj);
		}
		else {
			List<T> keys = new ArrayList<>(d_distribution.keySet());
			Collections.sort(keys, new Comparator<T>() {
				@Override
				public int compare(T t0, T t1) {
					double  w0 = d_distribution.get(t0),
							w1 = d_distribution.get(t1);

					// highest weight first, then by name
					int ret = Double.compare(w1, w0);
					if (ret != 0) {
						return ret;
					}
					return MerlinUtil.getName(t0).compareToIgnoreCase(MerlinUtil.getName(t1));
				}

			});
			desc = "";
			for (T obj : keys) {
				if (!desc.isEmpty()) {
					desc += "; ";
				}
				desc += String.format(Intl.intl("%.1f%% %s"), d_distribution.get(obj) * 100d, MerlinUtil.getName(obj));
			}
		}

		// The text is cut to fit 150 using the label's font metrics; when that changes it, the
		// full text goes into the tooltip.
		String shortDesc = guiUtil.shorten(desc, 150, d_editor.getFontMetrics(d_editor.getFont()));
		boolean shortened = !shortDesc.equals(desc);
		// The text is wrapped in a link only when there is more than one allowed object, so with
		// one or none the label cannot open the dialog.
		if (d_availObjs.size() > 1) {
			shortDesc = "<html><a href=\"blank\">" + shortDesc + "</a></html>";
		}
		d_editor.setText(shortDesc);
		if (shortened) {
			d_editor.setToolTipText(desc);
		}
		else {
			d_editor.setToolTipText(null);
		}
	}

	@Override
	public void setPreferredSize(Dimension size) {
		super.setPreferredSize(size);

		updateDesc();
	}

	/**
	 * Modal table of allowed objects with an editable percent column and a read-only object
	 * column; the owner fills it with setDistribution and reads the result with getDistribution
	 * after OK.
	 */
	private static class DistDlg<T extends IMerlinObj> extends guiDialog {
		private final guiTable d_table;
		private final Composite<? extends ICompElement> d_root;

		public DistDlg(Window parent, String desc, Composite<? extends ICompElement> root) {
			super(parent, desc, 9);
			d_root = root;

			JButton btnDist = new JButton(Intl.intl("Distribute Evenly"));
			btnDist.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					distributeEvenly();
				}

			});
			JButton btnClear = new JButton(Intl.intl("Clear"));
			btnClear.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					clearDistribution();
				}

			});
			ObjTableModel tableModel = new ObjTableModel();
			tableModel.setColumnCount(2);
			d_table = new guiTable(tableModel, 0);
			d_table.setRowSelectionAllowed(true);
			d_table.setColumnSelectionAllowed(true);
			tableModel.setColumnClass(0, Double.class);
			d_table.getColumnModel().getColumn(0).setHeaderValue(Intl.intl("%"));
			TableColumn nameColumn = d_table.getColumnModel().getColumn(1);
			nameColumn.setHeaderValue(desc);
			nameColumn.setCellRenderer(new DefaultTableCellRenderer() {
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
					Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					// Shows the object's name rather than its toString.
					setText(format((IMerlinObj) value));
					return comp;
				}

			});
			final guiLabel countLbl = new guiLabel("test");
			countLbl.setFont(countLbl.getFont().deriveFont(Font.BOLD));
			// Every model change, including the fill done by setDistribution, refreshes the status
			// line, so the placeholder text is replaced before the dialog appears.
			d_table.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					Color color = countLbl.getForeground();
					String text = null;
					// Checks quietly; on a valid table it shows the running total, e.g. rows of 40
					// and 35 give "Total distribution: 75.0%".
					if (!d_table.validateData(false, false)) {
						text = Intl.intl("Invalid table entry.");
						color = Color.RED;
					}
					else {
						double percent = getTotalPercent();
						text = String.format(Intl.intl("Total distribution: %.1f%%"), percent);
						color = Color.BLACK;
					}
					countLbl.setText(text);
					countLbl.setForeground(color);
				}

			});
			JScrollPane scrollPane = new JScrollPane(d_table);
			scrollPane.setPreferredSize(new Dimension(150, 120));

			GridBagHelper gbh = new GridBagHelper(getDialogPane());
			gbh.addRow(scrollPane, new double[] {1.0, 1.0}, 0);
			gbh.addRow(countLbl, 0);
			gbh.addRow(btnClear, btnDist);

			d_table.autoSizeColumns();

			setResizable(true);
		}

		@Override
		public boolean validateData(boolean doShowMsg, boolean quiet) {
			if (!super.validateData(doShowMsg, quiet)) {
				return false;
			}
			for (int i = 0; i < d_table.getRowCount(); ++i) {
				Double value = (Double) d_table.getValueAt(i, 0);
				if (value != null && (value < 0 || value > 100)) {
					if (doShowMsg) {
						showInvalidEntryMessage(this, Intl.intl("Each percentage must be >= 0 && <= 100."));
					}
					return false;
				}
			}
			if (!theUtil.eq(getTotalPercent(), 100d, 1.0e-6)) {
				if (doShowMsg) {
					showInvalidEntryMessage(this, Intl.intl("The total distribution must add to 100%."));
				}
				return false;
			}
			return true;
		}

		private void distributeEvenly() {
			int numRows = d_table.getModel().getRowCount();
			// Each row gets 100 divided by the row count, e.g. 33.333... for three rows, whose sum
			// falls within the tolerance checked in validateData; with zero rows the loop does
			// nothing.
			Double percent = 100d/numRows;
			for (int i = 0; i < numRows; ++i) {
				d_table.setValueAt(percent, i, 0);
			}
		}

		private void clearDistribution() {
			TableModel model = d_table.getModel();
			for (int i = 0; i < model.getRowCount(); ++i) {
				// Zero rather than null, so every row reads as an explicit 0% and the total
				// becomes 0.
				d_table.setValueAt(0d, i, 0);
			}
		}

		private static <T extends IMerlinObj> String format(T object) {
			return MerlinUtil.getName(object);
		}

		/**
		 * Writes one row per available object in list order, converting fractions to percents,
		 * e.g. 0.25 to 25.0. Objects absent from the map get 0, and a null map leaves every
		 * percent blank.
		 */
		public void setDistribution(List<T> availableObjects, Map<T, Double> distribution) {
			DefaultTableModel model = (DefaultTableModel) d_table.getModel();
			model.setRowCount(availableObjects.size());
			for (int row = 0; row < availableObjects.size(); ++row) {
				T obj = availableObjects.get(row);
				Double percent = null;
				if (distribution != null) {
					if (distribution.containsKey(obj)) {
						double fp = distribution.get(obj);
						percent = fp * 100d;
					}
					else {
						percent = 0d;
					}
				}
				model.setValueAt(percent, row, 0);
				model.setValueAt(obj, row, 1);
			}
		}

		public Map<T, Double> getDistribution() {
			Map<T, Double> map = new LinkedIdentityHashMap<T, Double>();
			TableModel model = d_table.getModel();
			for (int row = 0; row < model.getRowCount(); ++row) {
				Double percent = (Double) model.getValueAt(row, 0);
				// Blank and zero rows are left out, so objects set to 0% drop out of the result; a
				// value of 25 becomes the fraction 0.25.
				if (percent != null && percent > 0d) {
					@SuppressWarnings("unchecked")
					T obj = (T) model.getValueAt(row, 1);
					double weight = percent * 0.01;
					map.put(obj, weight);
				}
			}
			return map;
		}

		/**
		 * Sums the percent column, skipping blank cells.
		 */
		private double getTotalPercent() {
			double percent = 0d;
			for (int r = 0; r < d_table.getRowCount(); ++r) {
				Double item = (Double) d_table.getValueAt(r, 0);
				if (item != null) {
					percent += item;
				}
			}
			return percent;
		}

		/**
		 * Only the percent column is editable; the object column stays fixed.
		 */
		private static class ObjTableModel extends guiDefaultTableModel {

			@Override
			public boolean isCellEditable(int row, int column) {
				return column == 0;
			}
		}
	}

	private static class BooleanRenderer extends JCheckBox
			implements TableCellRenderer, MouseListener {

		private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		public BooleanRenderer() {
			super();
			setHorizontalAlignment(SwingConstants.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					header.removeMouseListener(this);
					header.addMouseListener(this);
				}
			}
			return this;
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			this.doClick(0);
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
	}

	/**
	 * Orders objects by name, ignoring case; a single shared INSTANCE serves every caller because
	 * the comparator holds no state.
	 */
	private static class ObjSorter<T extends IMerlinObj>
			implements Comparator<T> {

		public static final ObjSorter INSTANCE = new ObjSorter();

		@Override
		public int compare(T o1, T o2) {
			return MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
		}
	}
}
