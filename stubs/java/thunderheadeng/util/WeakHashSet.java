/* Stand-in for the vendor's thunderheadeng.util library (not available): a Set holding its elements weakly (WeakHashMap semantics). */
package thunderheadeng.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class WeakHashSet<E> extends AbstractSet<E> {
    private final Map<E, Boolean> d_map = new WeakHashMap<>();

    public WeakHashSet() {
    }

    @Override
    public synchronized boolean add(E e) {
        return d_map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public synchronized boolean remove(Object o) {
        return d_map.remove(o) != null;
    }

    @Override
    public synchronized boolean contains(Object o) {
        return d_map.containsKey(o);
    }

    @Override
    public synchronized int size() {
        return d_map.size();
    }

    /** Iterates over a snapshot of the live elements. */
    @Override
    public synchronized Iterator<E> iterator() {
        List<E> snap = new ArrayList<>(d_map.keySet());
        Iterator<E> it = snap.iterator();
        return new Iterator<E>() {
            private E d_last;

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public E next() {
                return d_last = it.next();
            }

            @Override
            public void remove() {
                WeakHashSet.this.remove(d_last);
            }
        };
    }
}
