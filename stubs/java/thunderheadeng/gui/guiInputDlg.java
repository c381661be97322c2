/* Stand-in for the vendor's thunderheadeng.gui library (not available): OK/Cancel dialog asking for one value in a value field. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

public class guiInputDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final guiValueField<?> d_field;
    private final Class<?> d_valueClass;

    public guiInputDlg(Window owner, String title, String prompt, guiValueField<?> field, Object initialValue, Class<?> valueClass) {
        super(owner, title, OK | CANCEL);
        d_field = field;
        d_valueClass = valueClass;
        field.setValue(initialValue);
        field.setModified(false);
        GridBagHelper h = new GridBagHelper(getDialogPane());
        h.addRow(prompt);
        h.addRow(field, 1.0);
        h.finalizeRows();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                field.requestFocusInWindow();
                field.selectAll();
            }
        });
    }

    /** The entered value (null if it is not of the expected class). */
    public Object getValue() {
        Object v = d_field.getValue();
        return v == null || d_valueClass == null || d_valueClass.isInstance(v) ? v : null;
    }

    private static Window owner(Component c) {
        return c == null ? null : c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    /** @return the entered number, or null if cancelled. */
    public static Double getDouble(Component parent, String title, String message, DoubleVR range, double init) {
        guiDoubleField f = new guiDoubleField(init, range);
        guiInputDlg dlg = new guiInputDlg(owner(parent), title, message, f, init, Double.class);
        return dlg.doModal() == OK ? (Double) dlg.getValue() : null;
    }

    /** @return the entered quantity (in init's unit), or null if cancelled. */
    public static UnitDouble getUnitDouble(Component parent, String title, String message, UnitDoubleVR range, UnitDouble init) {
        guiUnitDoubleField f = new guiUnitDoubleField(init, range);
        guiInputDlg dlg = new guiInputDlg(owner(parent), title, message, f, init, UnitDouble.class);
        return dlg.doModal() == OK ? (UnitDouble) dlg.getValue() : null;
    }

    public static UnitDouble getUnitDouble(Component parent, String title, String message, UnitDouble init) {
        return getUnitDouble(parent, title, message, UnitDoubleVR.UNBOUNDED, init);
    }
}
