/*
 * Base for operations that carry an enabled flag and notify registered listeners when it changes.
 * setEnabled sends an "ENABLED_CHANGED" property event to every listener only on a real change.
 * checkCancelled lets long-running subclasses stop between steps by turning a stopped TaskProgress
 * into a CancelledException.
 */
package merlin.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;

public abstract class AMerlinOp implements MerlinOp {
    private final Set<PropertyChangeListener> d_listeners;
    private boolean d_enabled;
    
    public AMerlinOp() {
        d_listeners = new LinkedIdentityHashSet();
        d_enabled = true;
    }

    /**
     * Throws once the progress reports it is no longer running; callers place this between work
     * steps so the operation can abort part-way.
     */
    protected void checkCancelled(TaskProgress prog) throws CancelledException {
        if (!prog.isRunning()) {
            throw new CancelledException();
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener lis) {
        d_listeners.add(lis);
    }

    public void removePropertyChangeListener(PropertyChangeListener lis) {
        d_listeners.remove(lis);
    }
    
    public void setEnabled(boolean enabled) {
        // Returning early means listeners hear nothing when the value is set to what it already
        // is.
        if (d_enabled == enabled) {
            return;
        }
        d_enabled = enabled;
        // The old value can be written as the negation of the new one because only a real change
        // reaches this line.
        fireEvt("ENABLED_CHANGED", !d_enabled, d_enabled);
    }

    public boolean isEnabled() {
        return d_enabled;
    }
    
    protected void fireEvt(String propName, Object value0, Object value1) {
        PropertyChangeEvent evt = new PropertyChangeEvent(this, propName, value0, value1);
        // Listeners are called one after another on the calling thread, before fireEvt returns.
        for (PropertyChangeListener lis : d_listeners) {
            lis.propertyChange(evt);
        }
    }
}
