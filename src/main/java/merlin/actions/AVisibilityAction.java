/*
 * Keeps the operation enabled only while the selection holds at least one IMerlinObj, by observing
 * selection changes and recomputing the flag on each update.
 */
package merlin.actions;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public abstract class AVisibilityAction extends AMerlinOp implements IEventObserver {
    public AVisibilityAction() {
        this(false);
    }

    /**
     * Passing true skips both the observer registration and the initial update, so the action
     * stays enabled as AMerlinOp sets it.
     */
    public AVisibilityAction(boolean disableSelectionObserver) {
        if (!disableSelectionObserver) {
            SelectionObserver.add(this, IMerlinObj.class);
            update(null);
        }
    }

    public void update(Events evts) {
        setEnabled(!MerlinApp.getApp().getData().selection.isEmpty(IMerlinObj.class));
    }
}
