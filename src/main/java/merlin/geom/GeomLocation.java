/*
 * Wraps a GeomLocator with deferred updates for arbitrary geometry. add and update only mark an
 * object as dirty, while remove takes effect in the locator at once. getLocator flushes pending
 * updates before handing out the locator, but getBounds does not, so it reflects only the objects
 * already flushed.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Set;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Quickly locate geometry objects in space
 */
public class GeomLocation {
    private final GeomLocator d_locator;
    private final Set<IDisplayableGeomSrc> d_dirtyGeom;

    public GeomLocation(final MerlinData data) {
        d_locator = new GeomLocator(data);
        d_dirtyGeom = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
    }

    public AABox getBounds() {
        return d_locator.getBounds();
    }

    public void add(final IDisplayableGeomSrc a) {
        d_dirtyGeom.add(a);
    }

    public void remove(final IDisplayableGeomSrc a) {
        d_locator.remove(a);
        d_dirtyGeom.remove(a);
    }

    public void update(final IDisplayableGeomSrc a) {
        d_dirtyGeom.add(a);
    }

    public GeomLocator getLocator() {
        updateDirty();
        return d_locator;
    }

    public void updateDirty() {
        // The dirty set is copied and cleared before the loop, so the loop runs over a snapshot
        // rather than the live set.
        ArrayList<IDisplayableGeomSrc> dirty = new ArrayList<IDisplayableGeomSrc>(d_dirtyGeom);
        d_dirtyGeom.clear();
        for (IDisplayableGeomSrc a : dirty) {
            d_locator.update(a);
        }
    }
}
