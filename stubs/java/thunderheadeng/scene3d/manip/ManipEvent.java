/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): a manipulation event. */
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;

public class ManipEvent {
    public enum Type { MANIP_STARTED, MANIP_ENDED, HANDLES_MODIFIED, ACTIVE_HANDLE_CHANGED }

    private final Type d_type;
    private final boolean d_committed;
    private final IGeom d_newGeom;
    private final IHandle d_oldHandle;

    public ManipEvent(Type type, boolean committed, IGeom newGeom, IHandle oldHandle) {
        d_type = type;
        d_committed = committed;
        d_newGeom = newGeom;
        d_oldHandle = oldHandle;
    }

    public Type getType() {
        return d_type;
    }

    /** For MANIP_ENDED: true if the change is to be kept. */
    public boolean isCommitted() {
        return d_committed;
    }

    /** For MANIP_ENDED: the modified geometry. */
    public IGeom getNewGeom() {
        return d_newGeom;
    }

    /** For ACTIVE_HANDLE_CHANGED: the handle that was active before. */
    public IHandle getOldHandle() {
        return d_oldHandle;
    }
}
