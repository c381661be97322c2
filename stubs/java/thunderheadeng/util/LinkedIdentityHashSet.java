/* Stand-in for the vendor's thunderheadeng.util library (not available): insertion-ordered Set with identity (==) semantics. */
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private transient LinkedHashMap<IdKey<E>, E> d_map;

    public LinkedIdentityHashSet() {
        d_map = new LinkedHashMap<>();
    }

    public LinkedIdentityHashSet(int initialCapacity) {
        d_map = new LinkedHashMap<>(Math.max(16, (int) (initialCapacity / 0.75f) + 1));
    }

    public LinkedIdentityHashSet(Collection<? extends E> c) {
        this(c.size());
        addAll(c);
    }

    @Override
    public Iterator<E> iterator() {
        return d_map.values().iterator();
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public boolean contains(Object o) {
        return d_map.containsKey(new IdKey<>(o));
    }

    @Override
    public boolean add(E e) {
        IdKey<E> k = new IdKey<>(e);
        if (d_map.containsKey(k)) {
            return false;
        }
        d_map.put(k, e);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        IdKey<Object> k = new IdKey<>(o);
        if (!d_map.containsKey(k)) {
            return false;
        }
        d_map.remove(k);
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (E e : d_map.values()) {
            h += System.identityHashCode(e);
        }
        return h;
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

    @SuppressWarnings("unchecked")
    @Override
    public LinkedIdentityHashSet<E> clone() {
        try {
            LinkedIdentityHashSet<E> ret = (LinkedIdentityHashSet<E>) super.clone();
            ret.d_map = new LinkedHashMap<>(d_map);
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_map.size());
        for (E e : d_map.values()) {
            out.writeObject(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int n = in.readInt();
        d_map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            E e = (E) in.readObject();
            d_map.put(new IdKey<>(e), e);
        }
    }
}
