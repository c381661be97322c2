/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): keeps the handles of the object being edited and drives a handle drag: begin, modify (per location), end (commit or not). */
package thunderheadeng.scene3d.manip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.picking.ISnapConstraint;

public class ManipMgr {
    private final IDisplayMgr<?> d_dispMgr;
    private final List<IManipListener> d_listeners = new CopyOnWriteArrayList<>();
    private IMutableGeomSrc d_src;
    private List<IHandle> d_handles = new ArrayList<>();
    private IHandle d_selected;
    private IHandle d_active;
    private ISnapConstraint d_constraint;
    private Point3d d_begin;
    private Point3d d_last;
    private IGeom d_newGeom;
    private boolean d_modified;

    public ManipMgr(IDisplayMgr<?> dispMgr) {
        d_dispMgr = dispMgr;
    }

    public IDisplayMgr<?> getDisplayMgr() {
        return d_dispMgr;
    }

    /** True if the object's geometry offers handles. */
    public static boolean canManipulate(Object obj) {
        return obj instanceof IMutableGeomSrc && ((IMutableGeomSrc) obj).getGeom() instanceof IManipulatable;
    }

    public void addListener(IManipListener l) {
        d_listeners.add(l);
    }

    public void removeListener(IManipListener l) {
        d_listeners.remove(l);
    }

    private void fire(ManipEvent.Type type, boolean committed, IGeom newGeom, IHandle oldHandle) {
        ManipEvent e = new ManipEvent(type, committed, newGeom, oldHandle);
        for (IManipListener l : d_listeners)
            l.manipChanged(e);
    }

    /** Makes src the edited object (null: none) and builds its handles. */
    public void setSource(IMutableGeomSrc src) {
        if (isManipulating())
            end(false);
        d_src = src;
        rebuild();
    }

    /** The edited object changed: rebuilds its handles. */
    public void updateSource(IMutableGeomSrc src) {
        if (src != d_src || isManipulating())
            return;
        rebuild();
    }

    private void rebuild() {
        IHandle old = d_selected;
        d_handles = new ArrayList<>();
        if (d_src != null && canManipulate(d_src)) {
            Collection<? extends IHandle> hs = ((IManipulatable) d_src.getGeom()).generateManipHandles();
            if (hs != null)
                d_handles.addAll(hs);
        }
        d_selected = null;
        if (old != null) {
            for (IHandle h : d_handles) {
                if (h.equals(old))
                    d_selected = h;
            }
        }
        fire(ManipEvent.Type.HANDLES_MODIFIED, false, null, null);
    }

    public IMutableGeomSrc getCurrentManipObj() {
        return d_src;
    }

    public Collection<IHandle> getCurrentHandles() {
        return new ArrayList<>(d_handles);
    }

    public IHandle getSelectedHandle() {
        return d_selected;
    }

    public boolean isManipulating() {
        return d_active != null;
    }

    public boolean isManipulating(Object obj) {
        return isManipulating() && obj == d_src;
    }

    public boolean isModified() {
        return d_modified;
    }

    public Point3d getManipBegin() {
        return d_begin != null ? new Point3d(d_begin) : null;
    }

    public Point3d getManipLast() {
        return d_last != null ? new Point3d(d_last) : null;
    }

    public ISnapConstraint getManipConstraint() {
        return d_constraint;
    }

    /** Starts dragging a handle from a world point. */
    public void begin(IHandle handle, Point3d start) {
        if (isManipulating())
            end(false);
        IHandle old = d_selected;
        d_selected = handle;
        d_active = handle;
        d_begin = new Point3d(start);
        d_last = null;
        d_newGeom = null;
        d_modified = false;
        d_constraint = handle.getConstraint(start);
        handle.begin(new Point3d(start), d_constraint);
        if (old != handle)
            fire(ManipEvent.Type.ACTIVE_HANDLE_CHANGED, false, null, old);
        fire(ManipEvent.Type.MANIP_STARTED, false, null, null);
    }

    /** Moves the active handle to a world point; a location the handle rejects is ignored. */
    public void modify(Point3d loc) {
        if (!isManipulating() || loc == null)
            return;
        Object g;
        try {
            g = d_active.modify(new Point3d(loc));
        } catch (Exception e) {
            return;
        }
        if (g instanceof IGeom)
            d_newGeom = (IGeom) g;
        d_last = new Point3d(loc);
        d_modified = true;
        fire(ManipEvent.Type.HANDLES_MODIFIED, false, null, null);
    }

    /** Ends the drag; commit keeps the modified geometry (listeners store it). */
    public void end(boolean commit) {
        if (!isManipulating())
            return;
        IHandle h = d_active;
        Object g = h.end();
        IGeom newGeom = g instanceof IGeom ? (IGeom) g : d_newGeom;
        boolean committed = commit && d_modified && newGeom != null;
        d_active = null;
        d_constraint = null;
        fire(ManipEvent.Type.MANIP_ENDED, committed, newGeom, null);
        d_modified = false;
        d_begin = null;
        d_last = null;
        d_newGeom = null;
        if (!committed)
            rebuild();
    }
}
