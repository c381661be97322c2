/* Stand-in for the vendor's thunderheadeng.gui library (not available): typed combo box that tracks modification (selection differs from the last setModified(false)) and can be validated. */
package thunderheadeng.gui;

import java.util.Collection;
import java.util.Objects;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class guiComboBox<T> extends JComboBox<T> implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;
    private Object d_baseline;

    public guiComboBox() {
        d_baseline = super.getSelectedItem();
    }

    @SafeVarargs
    public guiComboBox(T... items) {
        super(items);
        d_baseline = super.getSelectedItem();
    }

    public guiComboBox(Collection<? extends T> items) {
        super(new Vector<T>(items));
        d_baseline = super.getSelectedItem();
    }

    public guiComboBox(ComboBoxModel<T> model) {
        super(model);
        d_baseline = super.getSelectedItem();
    }

    /** Replaces the items, keeping the selected item if it is still present. */
    public void setItems(Collection<? extends T> items) {
        boolean wasModified = isModified();
        Object sel = super.getSelectedItem();
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>(new Vector<T>(items));
        if (sel != null && model.getIndexOf(sel) >= 0) {
            model.setSelectedItem(sel);
        }
        setModel(model);
        if (!wasModified) {
            d_baseline = super.getSelectedItem();
        }
    }

    /** Adds the item unless the list already has it. */
    public void add(T item) {
        for (int i = 0; i < getItemCount(); i++) {
            if (Objects.equals(getItemAt(i), item)) {
                return;
            }
        }
        addItem(item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
    }

    @Override
    public boolean isModified() {
        return d_modified || !Objects.equals(super.getSelectedItem(), d_baseline);
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        if (!modified) {
            d_baseline = super.getSelectedItem();
        }
    }

    @Override
    public boolean validateData(boolean showMessages, boolean focusOrFix) {
        return true;
    }
}
