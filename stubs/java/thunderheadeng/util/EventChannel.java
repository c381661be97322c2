/* Stand-in for the vendor's thunderheadeng.util library (not available): the changes recorded during one batch for objects of one class. */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EventChannel<T> implements IEventRecord {
    /** Change type recorded when an object reports a change without naming one. */
    public static final Object EVT_GENERAL = new Object() {
        @Override
        public String toString() {
            return "EVT_GENERAL";
        }
    };

    private final Class<T> d_type;
    private final Set<T> d_added = new LinkedIdentityHashSet<>();
    private final Set<T> d_removed = new LinkedIdentityHashSet<>();
    private final Map<T, Set<Object>> d_changed = new LinkedIdentityHashMap<>();
    private final Set<Object> d_changeTypes = new LinkedHashSet<>();

    EventChannel(Class<T> type) {
        d_type = type;
    }

    public Class<T> getObjectType() {
        return d_type;
    }

    /** An object removed earlier in the batch and added back (moved) is neither added nor removed. */
    void recordAdded(T obj) {
        if (!d_removed.remove(obj)) {
            d_added.add(obj);
        }
    }

    /** An object added earlier in the batch and removed again was never there. */
    void recordRemoved(T obj) {
        if (!d_added.remove(obj)) {
            d_removed.add(obj);
        }
    }

    void recordChanged(T obj, Object... changeTypes) {
        Set<Object> types = d_changed.computeIfAbsent(obj, k -> new LinkedHashSet<>());
        if (changeTypes == null || changeTypes.length == 0) {
            changeTypes = new Object[] { EVT_GENERAL };
        }
        for (Object t : changeTypes) {
            types.add(t);
            d_changeTypes.add(t);
        }
    }

    @Override
    public Set<T> getChangedObjs(Object... changeTypes) {
        Set<T> ret = new LinkedIdentityHashSet<>();
        if (changeTypes == null || changeTypes.length == 0) {
            ret.addAll(d_changed.keySet());
            return ret;
        }
        for (Map.Entry<T, Set<Object>> e : d_changed.entrySet()) {
            for (Object t : changeTypes) {
                if (e.getValue().contains(t)) {
                    ret.add(e.getKey());
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public boolean hasChangedObjs(Object... changeTypes) {
        if (changeTypes == null || changeTypes.length == 0) {
            return !d_changed.isEmpty();
        }
        for (Object t : changeTypes) {
            if (d_changeTypes.contains(t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<T> getAddedObjs() {
        return new LinkedIdentityHashSet<>(d_added);
    }

    @Override
    public Set<T> getRemovedObjs() {
        return new LinkedIdentityHashSet<>(d_removed);
    }

    @Override
    public boolean hasAddedObjs() {
        return !d_added.isEmpty();
    }

    @Override
    public boolean hasRemovedObjs() {
        return !d_removed.isEmpty();
    }

    @Override
    public boolean containsChange(Object changeType) {
        return d_changeTypes.contains(changeType);
    }

    @Override
    public Set<T> getChangedNotOfType(Object... changeTypes) {
        Set<Object> excl = new LinkedHashSet<>(Arrays.asList(changeTypes));
        Set<T> ret = new LinkedIdentityHashSet<>();
        for (Map.Entry<T, Set<Object>> e : d_changed.entrySet()) {
            if (!excl.containsAll(e.getValue())) {
                ret.add(e.getKey());
            }
        }
        return ret;
    }

    @Override
    public boolean areChangesExclusiveTo(Object... changeTypes) {
        return areChangesExclusiveTo(new LinkedHashSet<>(Arrays.asList(changeTypes)));
    }

    @Override
    public boolean areChangesExclusiveTo(Set<Object> changeTypes) {
        return changeTypes.containsAll(d_changeTypes);
    }

    @Override
    public boolean areChangesOnly() {
        return d_added.isEmpty() && d_removed.isEmpty() && !d_changed.isEmpty();
    }

    @Override
    public boolean isChanged(Object obj) {
        return d_changed.containsKey(obj);
    }

    @Override
    public boolean isModified() {
        return !d_added.isEmpty() || !d_removed.isEmpty() || !d_changed.isEmpty();
    }

    @Override
    public Collection<Object> getChanges() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(d_changeTypes));
    }

    @Override
    public String toString() {
        return "EventChannel[" + d_type.getName() + " added=" + d_added.size() + " removed=" + d_removed.size()
                + " changed=" + d_changed.size() + " " + d_changeTypes + "]";
    }
}
