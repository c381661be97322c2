/* Stand-in for the vendor's thunderheadeng.util library (not available): unordered Set with identity (==) semantics. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class IdentityHashSet<E> extends AbstractSet<E> implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private IdentityHashMap<E, Boolean> d_map;

    public IdentityHashSet() {
        d_map = new IdentityHashMap<>();
    }

    public IdentityHashSet(int expectedSize) {
        d_map = new IdentityHashMap<>(expectedSize);
    }

    public IdentityHashSet(Collection<? extends E> c) {
        d_map = new IdentityHashMap<>(Math.max(c.size(), 16));
        addAll(c);
    }

    @Override
    public Iterator<E> iterator() {
        return d_map.keySet().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(o);
    }

    @Override
    public boolean add(E e) {
        return d_map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean remove(Object o) {
        return d_map.remove(o) != null;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        for (Object o : c) {
            changed |= remove(o);
        }
        return changed;
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (E e : d_map.keySet()) {
            h += System.identityHashCode(e);
        }
        return h;
    }

    @SuppressWarnings("unchecked")
    @Override
    public IdentityHashSet<E> clone() {
        try {
            IdentityHashSet<E> ret = (IdentityHashSet<E>) super.clone();
            ret.d_map = new IdentityHashMap<>(d_map);
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
