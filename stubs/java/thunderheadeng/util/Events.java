/* Stand-in for the vendor's thunderheadeng.util library (not available): batched change-notification hub.
 * Objects report added/removed/changed per object class; observers (held weakly) get one update(Events) per batch. */
package thunderheadeng.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Events {
    private static final int MAX_REFIRES = 20;

    private final List<WeakReference<IEventObserver>> d_observers = new ArrayList<>();
    private Map<Class<?>, EventChannel<?>> d_pending = new LinkedHashMap<>();
    /** The batch being delivered (non-null while notifying); queries read it. */
    private Map<Class<?>, EventChannel<?>> d_firing;
    /**
     * Set once the observers of the batch being delivered are called: until then (e.g. while a subclass's
     * fireNotification() brings derived state up to date) changes join that batch; after it, the next one.
     */
    private boolean d_notifying;
    private int d_pause;

    public Events() {
    }

    /** Observers are held weakly: keep a strong reference to them elsewhere. */
    public void addObserver(IEventObserver o) {
        if (o == null) {
            return;
        }
        synchronized (d_observers) {
            d_observers.removeIf(r -> r.get() == null);
            for (WeakReference<IEventObserver> r : d_observers) {
                if (r.get() == o) {
                    return;
                }
            }
            d_observers.add(new WeakReference<>(o));
        }
    }

    @SuppressWarnings("unchecked")
    public void changed(Object obj, Object... changeTypes) {
        if (obj != null) {
            synchronized (this) {
                channel(obj).recordChanged(obj, changeTypes);
            }
            fireIfReady();
        }
    }

    @SuppressWarnings("unchecked")
    public void added(Object obj) {
        if (obj != null) {
            synchronized (this) {
                channel(obj).recordAdded(obj);
            }
            fireIfReady();
        }
    }

    @SuppressWarnings("unchecked")
    public void removed(Object obj) {
        if (obj != null) {
            synchronized (this) {
                channel(obj).recordRemoved(obj);
            }
            fireIfReady();
        }
    }

    public synchronized void pause() {
        d_pause++;
    }

    /** Ends one pause(); when the last one ends with changes pending, notifies. Returns whether it notified. */
    public boolean resume() {
        synchronized (this) {
            if (d_pause > 0) {
                d_pause--;
            }
        }
        return fireIfReady();
    }

    /** The combined record of all channels whose class is assignable to type and to none of the excluded classes. */
    public IEventRecord getEvents(Class<?> type, Class<?>... excluded) {
        List<EventChannel<?>> chans = new ArrayList<>();
        for (EventChannel<?> ch : current().values()) {
            Class<?> c = ch.getObjectType();
            if (type.isAssignableFrom(c) && !isAnyAssignable(excluded, c)) {
                chans.add(ch);
            }
        }
        return new Record(chans);
    }

    /** The channels whose class is assignable to type (raw element type: callers cast it to Set<EventChannel>). */
    @SuppressWarnings("rawtypes")
    public Set<EventChannel> getAffectedChannels(Class<?> type) {
        Set<EventChannel> ret = new LinkedHashSet<>();
        for (EventChannel<?> ch : current().values()) {
            if (type.isAssignableFrom(ch.getObjectType())) {
                ret.add(ch);
            }
        }
        return ret;
    }

    public boolean isAffected(Class<?> type) {
        for (EventChannel<?> ch : current().values()) {
            if (type.isAssignableFrom(ch.getObjectType())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    public Collection<EventChannel> getChannels() {
        return Collections.unmodifiableList(new ArrayList<>(current().values()));
    }

    /** Calls update(this) on every live observer; the batch is cleared afterwards by the caller. */
    protected void fireNotification() {
        synchronized (this) {
            d_notifying = d_firing != null;
        }
        List<IEventObserver> obs = new ArrayList<>();
        synchronized (d_observers) {
            d_observers.removeIf(r -> r.get() == null);
            for (WeakReference<IEventObserver> r : d_observers) {
                IEventObserver o = r.get();
                if (o != null) {
                    obs.add(o);
                }
            }
        }
        for (IEventObserver o : obs) {
            o.update(this);
        }
    }

    private synchronized Map<Class<?>, EventChannel<?>> current() {
        return d_firing != null ? d_firing : d_pending;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private EventChannel channel(Object obj) {
        Map<Class<?>, EventChannel<?>> batch = d_firing != null && !d_notifying ? d_firing : d_pending;
        return batch.computeIfAbsent(obj.getClass(), c -> new EventChannel(c));
    }

    private static boolean isAnyAssignable(Class<?>[] types, Class<?> c) {
        if (types != null) {
            for (Class<?> t : types) {
                if (t != null && t.isAssignableFrom(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Delivers the pending batch (and whatever observers record meanwhile) unless paused or already delivering. */
    private boolean fireIfReady() {
        boolean fired = false;
        for (int i = 0; i < MAX_REFIRES; i++) {
            synchronized (this) {
                if (d_pause > 0 || d_firing != null || d_pending.isEmpty()) {
                    return fired;
                }
                d_firing = d_pending;
                d_pending = new LinkedHashMap<>();
            }
            try {
                fireNotification();
            } finally {
                synchronized (this) {
                    d_firing = null;
                    d_notifying = false;
                }
            }
            fired = true;
        }
        return fired;
    }

    /** Union of several channels. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static class Record implements IEventRecord {
        private final List<EventChannel<?>> d_chans;

        Record(List<EventChannel<?>> chans) {
            d_chans = chans;
        }

        @Override
        public Set getChangedObjs(Object... changeTypes) {
            Set ret = new LinkedIdentityHashSet<>();
            for (EventChannel<?> ch : d_chans) {
                ret.addAll(ch.getChangedObjs(changeTypes));
            }
            return ret;
        }

        @Override
        public boolean hasChangedObjs(Object... changeTypes) {
            for (EventChannel<?> ch : d_chans) {
                if (ch.hasChangedObjs(changeTypes)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Set getAddedObjs() {
            Set ret = new LinkedIdentityHashSet<>();
            for (EventChannel<?> ch : d_chans) {
                ret.addAll(ch.getAddedObjs());
            }
            return ret;
        }

        @Override
        public Set getRemovedObjs() {
            Set ret = new LinkedIdentityHashSet<>();
            for (EventChannel<?> ch : d_chans) {
                ret.addAll(ch.getRemovedObjs());
            }
            return ret;
        }

        @Override
        public boolean hasAddedObjs() {
            for (EventChannel<?> ch : d_chans) {
                if (ch.hasAddedObjs()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean hasRemovedObjs() {
            for (EventChannel<?> ch : d_chans) {
                if (ch.hasRemovedObjs()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean containsChange(Object changeType) {
            for (EventChannel<?> ch : d_chans) {
                if (ch.containsChange(changeType)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Set getChangedNotOfType(Object... changeTypes) {
            Set ret = new LinkedIdentityHashSet<>();
            for (EventChannel<?> ch : d_chans) {
                ret.addAll(ch.getChangedNotOfType(changeTypes));
            }
            return ret;
        }

        @Override
        public boolean areChangesExclusiveTo(Object... changeTypes) {
            return areChangesExclusiveTo(new LinkedHashSet<>(Arrays.asList(changeTypes)));
        }

        @Override
        public boolean areChangesExclusiveTo(Set<Object> changeTypes) {
            for (EventChannel<?> ch : d_chans) {
                if (!ch.areChangesExclusiveTo(changeTypes)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean areChangesOnly() {
            boolean any = false;
            for (EventChannel<?> ch : d_chans) {
                if (ch.hasAddedObjs() || ch.hasRemovedObjs()) {
                    return false;
                }
                any |= ch.hasChangedObjs();
            }
            return any;
        }

        @Override
        public boolean isChanged(Object obj) {
            for (EventChannel<?> ch : d_chans) {
                if (ch.isChanged(obj)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isModified() {
            for (EventChannel<?> ch : d_chans) {
                if (ch.isModified()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Collection<Object> getChanges() {
            Set<Object> ret = new LinkedHashSet<>();
            for (EventChannel<?> ch : d_chans) {
                ret.addAll(ch.getChanges());
            }
            return ret;
        }
    }
}
