/*
 * Keeps a set of selected objects that respects the parent–child hierarchy of the owning
 * MerlinData. Selecting an object drops its already-selected descendants, and an object counts as
 * selected when it or an ancestor is held. Every mutator wraps its work in pauseUpdates and
 * resumeUpdates, and the bulk methods call the single-object ones inside their own bracket. Each
 * add or remove fires SELECTION_CHANGED for the object and its whole subtree, and the deep queries
 * also pull in members of selected Composite objects.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import lombok.SneakyThrows;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.SetMetrics;

public class MerlinSelectionModel extends AMerlinObj implements Serializable,
        IRestorable {

    private final SetMetrics d_selectionSet = new SetMetrics();

    public static final long serialVersionUID = 1L;

    @Override
    public void restoreFrom(Object obj) {
        // Rebuilds the selection from a snapshot made by getRestoreObj, going through select so
        // the hierarchy rules and events apply again.
        MerlinSelectionModel from = (MerlinSelectionModel) obj;
        pauseUpdates();
        clear();
        selectAll(from.getSelected(Object.class));
        resumeUpdates();
    }

    @Override
    @SneakyThrows
    public Object getRestoreObj() {
        // SneakyThrows lets the checked CloneNotSupportedException from clone propagate without a
        // throws clause.
        return clone();
    }

    // ///////////////////////////////////////////////
    // Selection
    // ///////////////////////////////////////////////

    public void set(Object...objs) {
        set(Arrays.asList(objs));
    }

    public void set(final Collection<?> set) {
        pauseUpdates();
        clear();
        selectAll(set);
        resumeUpdates();
    }

    private <T> void fireHierarchySelEvt(T obj) {
        // An object that knows its domain uses that one, and anything else falls back to this
        // model's domain; with no domain, no event is sent.
        MerlinData d = obj instanceof IDomainObject ? (MerlinData) ((IDomainObject) obj)
                .getDomain() : (MerlinData) getDomain();
        if (d != null) {
            d.getEvents().changed(obj, MerlinData.SELECTION_CHANGED);
            // Recurses so every descendant is notified, since their isSelected answer changes
            // along with the parent's.
            for (Object child : d.hierarchy.getChildren(obj))
                fireHierarchySelEvt(child);
        }
    }

    private <T> void deselectChildren(T parent) {
        MerlinData d = (MerlinData) getDomain();
        // Direct children come from the hierarchy, and recursion clears the rest of the subtree;
        // these removals fire no events here because select fires them for the whole subtree
        // afterwards.
        Set<?> children = d.hierarchy.getChildren(parent);
        for (Object child : children) {
            d_selectionSet.remove(child);
            deselectChildren(child);
        }

    }

    public <T> void select(final T obj) {
        pauseUpdates();
        // Skips objects already covered, directly or through an ancestor, so the set never holds
        // an object together with an ancestor. Example: selecting child C, then parent P, leaves
        // only P; selecting C again then changes nothing.
        if (!isSelected(obj))
            if (d_selectionSet.add(obj)) {
                deselectChildren(obj);
                fireHierarchySelEvt(obj);
            }
        resumeUpdates();
    }

    public <T> void select(final T... objs) {
        selectAll(Arrays.asList(objs));
    }

    public <T> void selectAll(Collection<? extends T> objs) {
        pauseUpdates();
        for (final T obj : objs)
            select(obj);
        resumeUpdates();
    }

    public <T> void deselect(final T obj) {
        pauseUpdates();
        // Only objects held directly are removed; an object selected through an ancestor stays
        // selected.
        if (d_selectionSet.remove(obj)) {
            fireHierarchySelEvt(obj);
        }
        resumeUpdates();
    }

    public <T> void deselect(T... objs) {
        deselectAll(Arrays.asList(objs));
    }

    public <T> void deselectAll(Collection<? extends T> objs) {
        pauseUpdates();
        for (final T obj : objs)
            deselect(obj);
        resumeUpdates();
    }

    public int getSelectionCount() {
        return getSelectionCount(Object.class);
    }

    public int getSelectionCount(final Class<?>... classSet) {
        return d_selectionSet.getNum(classSet);
    }

    public void clear() {
        deselectAll(d_selectionSet.filter(Object.class));
    }

    private boolean isHierarchySelected(Object o) {
        MerlinData d = (MerlinData) getDomain();
        if (d == null)
            return false;
        Object parent = d.hierarchy.getParent(o);
        // isSelected on the parent climbs further, so any selected ancestor counts.
        return parent != null ? isSelected(parent) : false;
    }

    public boolean isSelected(final Object obj) {
        // A null argument counts as selected exactly when the selection is empty.
        if (obj == null)
            return isEmpty();
        return d_selectionSet.contains(obj) || isHierarchySelected(obj);
    }

    @SuppressWarnings("unchecked")
    private <T> void collectChildren(Collection<T> set, T obj,
            final Class<T> includeFilter) {
        set.add(obj);
        MerlinData d = (MerlinData) getDomain();
        for (Object child : d.hierarchy.getChildren(obj))
            if (includeFilter.isInstance(child))
                collectChildren(set, (T) child, includeFilter);
    }

    /**
     * Returns the objects selected specifically (i.e. no selected children) but
     * include any selected parents' children.
     */
    public <T> Set<T> getSelectedWithChildren(final Class<T> includeFilter) {
        Set<T> rawSel = d_selectionSet.filter(includeFilter);
        Set<T> returnSet = new LinkedIdentityHashSet<T>();
        for (T obj : rawSel) {
            collectChildren(returnSet, obj, includeFilter);
        }
        return returnSet;
    }

    public <T> Set<T> getSelected(final Class<? extends T>... classes) {
        return d_selectionSet.filter(classes);
    }

    public <T> Set<T> getSelected(SetMetrics.IFilter<T> filter) {
        return d_selectionSet.filter(filter);
    }

    public <T> Set<T> getDeepSelected(
            final Class<? extends T>... baseSelectClasses) {
        Set<T> set = getSelected(baseSelectClasses);
        Set<Composite> composites = getSelected(Composite.class);
        for (Composite composite : composites)
            for (Class<? extends T> sc : baseSelectClasses)
                set.addAll(composite.<T> getDeepMembers(sc));
        return set;
    }

    public boolean isDeepEmpty(final Class<?> clazz) {
        // Direct matches decide first; only then are selected Composites searched.
        if (!isEmpty(new SetMetrics.DefFilter(clazz)))
            return false;

        Set<Composite> composites = getSelected(Composite.class);
        for (Composite composite : composites)
            if (!composite.getDeepMembers(clazz).isEmpty())
                return false;

        return true;
    }

    public boolean isExclusive(final Class<?>... classes) {
        return d_selectionSet.isExclusive(classes);
    }

    public boolean isSingleExclusive(final Class<?>... classes) {
        // True when the selection is exclusive to the given classes and exactly one object matches
        // them.
        return isExclusive(classes) && getSelected(classes).size() == 1;
    }

    public boolean isEmpty() {
        return d_selectionSet.isEmpty();
    }

    public <T> boolean isEmpty(final SetMetrics.IFilter<T> filter) {
        return d_selectionSet.isEmpty(filter);
    }

    public boolean isEmpty(final Class<?> clazz) {
        return d_selectionSet.isEmpty(new SetMetrics.DefFilter(clazz));
    }

}
