/* Stand-in for the vendor's thunderheadeng.gui.table library (not available): DefaultTableModel with settable column classes. */
package thunderheadeng.gui.table;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.DefaultTableModel;

public class guiDefaultTableModel extends DefaultTableModel {
    private static final long serialVersionUID = 1L;

    private Class<?> d_allClass = Object.class;
    private final Map<Integer, Class<?>> d_classes = new HashMap<>();

    public guiDefaultTableModel() {
    }

    /** rows x cols cells; the growth flags and limits are accepted but the size stays as given. */
    public guiDefaultTableModel(int rows, int cols, boolean rowsGrow, int maxRows, boolean colsGrow, int maxCols) {
        super(rows, cols);
    }

    public guiDefaultTableModel(Object[] columnNames, int rows) {
        super(columnNames, rows);
    }

    /** Sets the class of every column. */
    public void setColumnClass(Class<?> cls) {
        d_allClass = cls == null ? Object.class : cls;
        d_classes.clear();
        fireTableStructureChanged();
    }

    public void setColumnClass(int col, Class<?> cls) {
        d_classes.put(col, cls == null ? Object.class : cls);
        fireTableStructureChanged();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        Class<?> c = d_classes.get(col);
        return c != null ? c : d_allClass;
    }
}
