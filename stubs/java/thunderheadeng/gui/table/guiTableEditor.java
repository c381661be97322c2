/* Stand-in for the vendor's thunderheadeng.gui.table library (not available): panel holding a guiTable with a fixed number of rows. */
package thunderheadeng.gui.table;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class guiTableEditor extends JPanel {
    private static final long serialVersionUID = 1L;

    private final guiTable d_table;

    /** Shows the model with (at least) rows rows. */
    public guiTableEditor(TableModel model, int rows) {
        super(new BorderLayout());
        if (model instanceof DefaultTableModel && model.getRowCount() < rows) {
            ((DefaultTableModel) model).setRowCount(rows);
        }
        d_table = new guiTable(model, 0);
        add(new JScrollPane(d_table), BorderLayout.CENTER);
    }

    public guiTable getTable() {
        return d_table;
    }
}
