/* Stand-in for the vendor's thunderheadeng.gui library (not available): action with a selected state (Action.SELECTED_KEY) that check boxes, radio items and toggle buttons share. */
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * The selected state is kept in {@link #SELECTED_KEY}, so buttons built from the action follow it;
 * the action also listens to such buttons (as an ItemListener). {@link #stateChanged()} runs on every change.
 */
public class SelectableAction extends AbstractAction implements ItemListener {
    private static final long serialVersionUID = 1L;

    private boolean d_selected;

    public SelectableAction(String name) {
        this(name, false, null);
    }

    public SelectableAction(String name, boolean selected) {
        this(name, selected, null);
    }

    public SelectableAction(String name, boolean selected, Icon icon) {
        super(name, icon);
        d_selected = selected;
        super.putValue(SELECTED_KEY, selected);
    }

    public boolean isSelected() {
        return d_selected;
    }

    public void setSelected(boolean selected) {
        putValue(SELECTED_KEY, selected);
    }

    @Override
    public void putValue(String key, Object value) {
        if (SELECTED_KEY.equals(key)) {
            boolean b = Boolean.TRUE.equals(value);
            boolean changed = b != d_selected;
            d_selected = b;
            super.putValue(key, b);
            if (changed) {
                stateChanged();
            }
        }
        else {
            super.putValue(key, value);
        }
    }

    /** Called after the selected state changed. */
    protected void stateChanged() {
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            setSelected(true);
        }
        else if (e.getStateChange() == ItemEvent.DESELECTED) {
            setSelected(false);
        }
    }

    /** Takes the state of the source button, or toggles when there is none. */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e != null && e.getSource() instanceof AbstractButton) {
            setSelected(((AbstractButton) e.getSource()).isSelected());
        }
        else {
            setSelected(!isSelected());
        }
    }
}
