package merlin.util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Semaphore;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theObservable;

/** An object that tracks which of its properties have changed, and by whom they changed.
 * Each property may be changed multiple times.
**/
public class MerlinProps extends theObservable {
    private final Stack<Object> d_sourceStack = new Stack<>();

    /** Maps each changed property key to the sources that changed it.
    **/
    private final Map<Object,Collection<Object>> d_changedObjs = new LinkedIdentityHashMap();
    private final Semaphore d_lock = new Semaphore(1);

    protected boolean lock() {
        return d_lock.tryAcquire();
    }

    protected void release() {
        d_lock.release();
    }


    @Override
    public void pause() {
        pause(null);
    }

    public void pause(final Object source) {
        super.pause();
        d_sourceStack.push(source);
    }

    @Override
    public boolean resume() {
        d_sourceStack.pop();
        return super.resume();
    }

    public Object getCurrentSource() {
        for (int i = d_sourceStack.size()-1; i >= 0; i--) {
            Object source = d_sourceStack.get(i);
            if (source != null) {
                return source;
            }
        }
        return null;
    }


    public synchronized boolean hasChanged() {
        return !d_changedObjs.isEmpty();
    }



    /** Signifies that the property represented by key has changed. The most
     * recent non-null source pushed by pause will be used as the source. If
     * none was pushed, no source will be registered.
    **/
    protected boolean firePropChanged(final Object key) {
        return firePropChanged(null, key);
    }

    /** Signifies that key has changed, by the specified source.
     * If source is null, the current source is used.
    **/
    protected boolean firePropChanged(Object source, final Object key) {
        Collection<Object> lst;
        lst = d_changedObjs.get(key);
        if (lst == null) {
            lst = new LinkedList<Object>();
            d_changedObjs.put(key, lst);
        }

        if (source == null) {
            source = getCurrentSource();
        }
        if (source != null) {
            lst.add(source);
        }
        return tryFireNotification(null); // use internal changed objs
    }

    
    @Override
    protected boolean tryFireNotification(final Object ignored) {
        // Passes a reference to the changed objs. After we pass the collection to the observers
        // we clear the collection. This means that if observers only access the changed objs
        // synchronously this is safe and very fast (no copies made).
        if (super.tryFireNotification(d_changedObjs)) {
            d_changedObjs.clear();
            return true;
        }
        return false;
    }
    
    
    public boolean propChanged(final Object name) {
        return d_changedObjs.containsKey(name);
    }

    public boolean aPropChanged(final Object ... name) {
        for (Object n : name) {
            if (d_changedObjs.containsKey(n)) {
                return true;
            }
        }
        return false;
    }
    
    public Set<Object> getChanges() {
        return java.util.Collections.unmodifiableSet(d_changedObjs.keySet());
    }

    public Collection<Object> getSources(final Object propName) {
        return d_changedObjs.get(propName);
    }

    public boolean wasSource(final Object lookingFor) {
        for (Collection<Object> srcs : d_changedObjs.values()) {
            if (srcs.contains(lookingFor)) {
                return true;
            }
        }
        return false;
    }






    /** Holds a props object and keeps the observer weakly registered on whichever
     * object is currently held.
    **/
    public static class WeakRef<T extends MerlinProps> {
        private T d_props = null;
        private final Observer d_observer;

        public WeakRef(final java.util.Observer observer) {
            d_observer = observer;
        }

        public void removeAsObserver() {
            if (d_props != null) {
                d_props.deleteObserver(d_observer);
            }
        }

        public void addAsObserver() {
            if (d_props != null) {
                d_props.addWeakObserver(d_observer);
            }
        }

        public boolean set(final T props) {
            if (d_props != props) {
                if (props != null) {
                    props.addWeakObserver(d_observer);
                }
                if (d_props != null) {
                    d_props.deleteObserver(d_observer);
                }
                d_props = props;
                return true;
            } else {
                return false;
            }
        }

        public T val() {
            return d_props;
        }

        public boolean isNull() {
            return d_props == null;
        }

    }



}
