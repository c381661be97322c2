/* Stand-in for the vendor's thunderheadeng.gui library (not available): panel that tracks modification and validates its descendant entries. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class guiPanel extends JPanel implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    /** Change notifier of a panel: any event it listens to (or touch) marks the panel modified and notifies the observers. */
    public class Comm extends Observable implements DocumentListener, ActionListener, ItemListener, ChangeListener {
        public void touch(Object source) {
            d_modified = true;
            setChanged();
            notifyObservers(source);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            touch(e.getDocument());
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            touch(e.getDocument());
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            touch(e.getDocument());
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            touch(e.getSource());
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            touch(e.getSource());
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            touch(e.getSource());
        }
    }

    protected final Comm d_comm = new Comm();
    private boolean d_modified = false;

    public guiPanel() {
    }

    public guiPanel(LayoutManager layout) {
        super(layout);
    }

    public Comm getComm() {
        return d_comm;
    }

    public void addObserver(Observer o) {
        d_comm.addObserver(o);
    }

    public void removeObserver(Observer o) {
        d_comm.deleteObserver(o);
    }

    @Override
    public boolean isModified() {
        return d_modified || isModified(this);
    }

    /** Sets the panel's own flag; false also resets every descendant Modifiable. */
    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        if (!modified) {
            setModified(this, false);
        }
    }

    @Override
    public boolean validateData(boolean showMessages, boolean focusOrFix) {
        return validateData(this, showMessages, focusOrFix);
    }

    /** Whether any Modifiable below c (not below a nested Modifiable) is modified. */
    static boolean isModified(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof Modifiable) {
                if (((Modifiable) child).isModified()) {
                    return true;
                }
            }
            else if (child instanceof Container && isModified((Container) child)) {
                return true;
            }
        }
        return false;
    }

    static void setModified(Container c, boolean modified) {
        for (Component child : c.getComponents()) {
            if (child instanceof Modifiable) {
                ((Modifiable) child).setModified(modified);
            }
            else if (child instanceof Container) {
                setModified((Container) child, modified);
            }
        }
    }

    /** Validates the Validateables below c (not below a nested Validateable); stops at the first failure. */
    static boolean validateData(Container c, boolean showMessages, boolean focusOrFix) {
        for (Component child : c.getComponents()) {
            if (!child.isVisible() || !child.isEnabled()) {
                continue;
            }
            if (child instanceof Validateable) {
                if (!((Validateable) child).validateData(showMessages, focusOrFix)) {
                    return false;
                }
            }
            else if (child instanceof Container && !validateData((Container) child, showMessages, focusOrFix)) {
                return false;
            }
        }
        return true;
    }
}
