/*
 * Spatial index for displayable geometry. Objects with finite bounds go into an R-tree, and
 * objects with null or infinite bounds go into a plain set. A query runs a box test against the
 * tree, then reports every object in the set as INTERSECTS without testing it, and can optionally
 * filter out objects that MerlinData marks invisible.
 */
package merlin.geom;

import java.util.Collection;
import java.util.Set;

import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Locates objects in space
 */
public class GeomLocator {
    private final MerlinData d_data;

    private final RTree<IDisplayableGeomSrc> d_finite;
    private final Set<IDisplayableGeomSrc> d_infinite;

    public GeomLocator(MerlinData data) {
        d_data = data;

        d_finite = new RTree<IDisplayableGeomSrc>(2, 16);
        d_infinite = new LinkedIdentityHashSet<IDisplayableGeomSrc>();
    }

    public AABox getBounds() {
        // Covers only the tree, so objects with null or infinite bounds are not included.
        return d_finite.getBoundingBox();
    }

    public void pauseCondensing() {
        d_finite.pauseCondensing();
    }

    public void resumeCondensing() {
        d_finite.resumeCondensing();
    }

    public void add(final IDisplayableGeomSrc a) {
        final AABox bd = a.getBounds();
        // Bounds are read at insertion time; if an object moves, update must be called so it is
        // re-inserted under its new bounds.
        if (bd == null || bd.isInfinite()) {
            d_infinite.add(a);
        } else {
            d_finite.insert(bd, a);
        }
    }

    public void add(final Collection<? extends IDisplayableGeomSrc> objs) {
        for (IDisplayableGeomSrc a : objs) {
            add(a);
        }
    }

    public boolean remove(final IDisplayableGeomSrc a) {
        // Condensing of the tree is paused around the removal; the collection overload pauses once
        // around the whole batch.
        pauseCondensing();

        boolean rval = true;
        // Returns true if the object was in the infinite set, and otherwise the tree's result.
        if (!d_infinite.remove(a)) {
            rval = d_finite.remove(a);
        }

        resumeCondensing();

        return rval;
    }

    public boolean remove(final Collection<? extends IDisplayableGeomSrc> objs) {
        pauseCondensing();

        boolean rval = true;
        for (IDisplayableGeomSrc a : objs) {
            // The &= keeps going after a failure, so every object is still attempted and the
            // result is true only if every removal succeeded.
            rval &= remove(a);
        }

        resumeCondensing();

        return rval;
    }

    public void update(final IDisplayableGeomSrc a) {
        // Removing and then re-adding re-reads the bounds, so the object can move between the tree
        // and the infinite set.
        remove(a);
        add(a);
    }

    public void find(final ITest<AABox> test,
                     final IResult<? super IDisplayableGeomSrc> res,
                     final boolean allowHidden) {
        find(test, res, d_finite, allowHidden);
        // Unbounded objects are reported after the tree's matches and ignore the test entirely.
        find(res, d_infinite, allowHidden);
    }

    private void find(final ITest<AABox> test,
                      final IResult<? super IDisplayableGeomSrc> res,
                      final RTree<IDisplayableGeomSrc> tree,
                      final boolean allowHidden) {
        IResult<? super IDisplayableGeomSrc> useRes;
        if (allowHidden) {
            useRes = res;
        } else {
            // Wraps the caller's result so that invisible objects never reach it.
            useRes = new IResult<IDisplayableGeomSrc>() {
                public void mark(IDisplayableGeomSrc obj, Containment c) {
                    if (!GeomLocator.this.isVisible(obj)) {
                        return;
                    }
                    res.mark(obj, c);
                }
            };
        }

        tree.find(test, useRes);
    }

    private void find(final IResult<? super IDisplayableGeomSrc> res,
                      final Set<IDisplayableGeomSrc> objs,
                      final boolean allowHidden) {
        for (IDisplayableGeomSrc a : objs) {
            if (allowHidden || isVisible(a)) {
                res.mark(a, Containment.INTERSECTS);
            }
        }
    }

    private boolean isVisible(IDisplayableGeomSrc obj) {
        return d_data.isVisible(obj);
    }
}
