/* Stand-in for the vendor's thunderheadeng.gui.table library (not available): JTable with per-column editability and option lists, unit-aware cells, column auto-sizing and validation. */
package thunderheadeng.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/** Flags: the low two bits are the ListSelectionModel selection mode; other bits are accepted and ignored. */
public class guiTable extends JTable implements Validateable {
    private static final long serialVersionUID = 1L;

    /** Edits a UnitDouble cell in a unit field (empty = null). */
    public static class UnitDoubleEditor extends AbstractCellEditor implements TableCellEditor {
        private static final long serialVersionUID = 1L;

        private final guiUnitDoubleField d_field;

        public UnitDoubleEditor(Unit<?> unit) {
            d_field = new guiUnitDoubleField(unit);
            d_field.setEmptyAllowed(true);
            d_field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            d_field.setValue(value instanceof UnitDouble ? value : null);
            d_field.setBorder(BorderFactory.createLineBorder(Color.BLACK));
            return d_field;
        }

        @Override
        public Object getCellEditorValue() {
            return d_field.getValue();
        }

        @Override
        public boolean stopCellEditing() {
            if (!d_field.validateData(false, false)) {
                d_field.setBorder(BorderFactory.createLineBorder(Color.RED));
                return false;
            }
            return super.stopCellEditing();
        }
    }

    /** Shows a UnitDouble as "value unit", right-aligned. */
    public static class UnitDoubleRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        public UnitDoubleRenderer() {
            setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        protected void setValue(Object value) {
            setText(value instanceof UnitDouble ? Global.format((UnitDouble) value) : value == null ? "" : value.toString());
        }
    }

    private final Set<Integer> d_readOnlyCols = new HashSet<>();
    private boolean d_nullAllowed = true;

    public guiTable(TableModel model, int flags) {
        super(model);
        int mode = flags & 3;
        setSelectionMode(mode == 1 ? ListSelectionModel.SINGLE_INTERVAL_SELECTION
                : mode == 2 ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
    }

    public void setColumnEditable(int col, boolean editable) {
        if (editable) {
            d_readOnlyCols.remove(col);
        }
        else {
            d_readOnlyCols.add(col);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return !d_readOnlyCols.contains(convertColumnIndexToModel(column)) && super.isCellEditable(row, column);
    }

    /** Edits the column with a drop-down of the options. */
    public void setColumnOptions(int col, List<?> options) {
        JComboBox<Object> cb = new JComboBox<>(options.toArray());
        getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(cb));
    }

    /** false: a row with any value must have all its values. */
    public void setNullValuesAllowed(boolean allowed) {
        d_nullAllowed = allowed;
    }

    public void autoSizeColumns() {
        autoSizeColumns(Integer.MAX_VALUE);
    }

    /** Sets each column's preferred width to fit its header and cells (at most maxWidth). */
    public void autoSizeColumns(int maxWidth) {
        for (int c = 0; c < getColumnCount(); c++) {
            TableColumn col = getColumnModel().getColumn(c);
            TableCellRenderer hr = col.getHeaderRenderer() != null ? col.getHeaderRenderer() : getTableHeader() == null ? null
                    : getTableHeader().getDefaultRenderer();
            int w = 20;
            if (hr != null) {
                w = Math.max(w, hr.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c).getPreferredSize().width);
            }
            for (int r = 0; r < getRowCount(); r++) {
                Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
                w = Math.max(w, comp.getPreferredSize().width);
            }
            col.setPreferredWidth(Math.min(maxWidth, w + 2 * getIntercellSpacing().width + 8));
        }
    }

    @Override
    public boolean validateData(boolean showMessages, boolean focusOrFix) {
        if (isEditing() && !getCellEditor().stopCellEditing()) {
            if (showMessages) {
                JOptionPane.showMessageDialog(this, "The value being edited is not valid.", "Invalid Entry", JOptionPane.WARNING_MESSAGE);
            }
            return false;
        }
        if (d_nullAllowed) {
            return true;
        }
        TableModel m = getModel();
        for (int r = 0; r < m.getRowCount(); r++) {
            int nulls = 0;
            for (int c = 0; c < m.getColumnCount(); c++) {
                if (m.getValueAt(r, c) == null) {
                    nulls++;
                }
            }
            if (nulls > 0 && nulls < m.getColumnCount()) {
                if (showMessages) {
                    JOptionPane.showMessageDialog(this, "Row " + (r + 1) + " is incomplete.", "Invalid Entry", JOptionPane.WARNING_MESSAGE);
                }
                if (focusOrFix) {
                    changeSelection(r, 0, false, false);
                }
                return false;
            }
        }
        return true;
    }
}
