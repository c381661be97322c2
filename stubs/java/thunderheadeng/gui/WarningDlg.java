/* Stand-in for the vendor's thunderheadeng.gui library (not available): dialog listing the warnings of a WarningReport in a table. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import thunderheadeng.util.IWarning;
import thunderheadeng.util.WarningReport;

public class WarningDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    protected WarningDlg(Window owner, String title, String message, WarningReport<?> warnings) {
        super(owner, title, OK);
        String[] types = warnings.getInfoTypes();
        String[] heads = warnings.getInfoDescriptions();
        if (types == null) {
            types = new String[0];
        }
        if (heads == null || heads.length != types.length) {
            heads = types;
        }
        List<? extends IWarning> list = warnings.getWarnings();
        Object[][] rows = new Object[list.size()][types.length];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < types.length; c++) {
                rows[r][c] = list.get(r).getInfo(types[c]);
            }
        }
        JTable table = new JTable(new DefaultTableModel(rows, heads) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(560, 240));
        getDialogPane().setLayout(new BorderLayout(0, 6));
        if (message != null && !message.isEmpty()) {
            getDialogPane().add(new MultiLineLabel(message), BorderLayout.NORTH);
        }
        getDialogPane().add(sp, BorderLayout.CENTER);
        setResizable(true);
    }

    public static WarningDlg create(Component parent, String title, String message, WarningReport<?> warnings) {
        Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        return new WarningDlg(owner, title, message, warnings);
    }
}
