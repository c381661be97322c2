/*
 * A toggle action that first lets BooleanAction handle the event, then, for events from a Swing
 * component, hands itself to UIHook.run with a log string and its option bits. When run is called
 * with the application and data, it passes the current selected state to the subclass through
 * work.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.BooleanAction;

public abstract class AMerlinBoolAction extends BooleanAction implements MerlinOp {
    /**
     * Option bits handed to UIHook.run on every component-triggered event; the initial value is 4,
     * and the constructor adds bit 1 when the action is not to be logged.
     */
    private int d_options = 4;

    public AMerlinBoolAction(boolean addToLog, String name, boolean selected) {
        this(addToLog, name, selected, null);
    }

    public AMerlinBoolAction(boolean addToLog, String name, boolean selected, Icon icon) {
        super(name, selected, icon);
        if (!addToLog) {
            // mark the action as not logged
            d_options |= 1;
        }
    }

    /**
     * Replaces every bit at once, so this also clears the not-logged bit set by the constructor
     * unless the new value includes it.
     */
    public void setOptions(int op) {
    	d_options = op;
    }
    
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        // Events from sources that are not components stop after the base-class handling, so they
        // never reach UIHook.
        if (e.getSource() instanceof Component) {
            Component comp = UIHook.getComponent(e);
            UIHook.run(comp, UIHook.formatForActionLog(this), this, d_options);
        }
    }
    
    public void run(MerlinApp app, MerlinData data) {
        work(data, isSelected());
    }
    protected abstract void work(MerlinData data, boolean isSelected);
}
