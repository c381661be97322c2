/* Stand-in for the vendor's thunderheadeng.gui.table library (not available): table model factories. */
package thunderheadeng.gui.table;

public final class guiTableUtil {
    private guiTableUtil() {
    }

    /** An empty model with the given column names and classes. */
    public static guiDefaultTableModel fixedColumnTable(String[] columnNames, Class<?>[] columnClasses) {
        guiDefaultTableModel m = new guiDefaultTableModel(columnNames, 0);
        for (int i = 0; i < columnClasses.length; i++) {
            m.setColumnClass(i, columnClasses[i]);
        }
        return m;
    }
}
