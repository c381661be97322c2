/* Stand-in for the vendor's thunderheadeng.util library (not available): insertion-ordered Map with identity (==) keys. */
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LinkedIdentityHashMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private transient LinkedHashMap<IdKey<K>, V> d_map;

    public LinkedIdentityHashMap() {
        d_map = new LinkedHashMap<>();
    }

    public LinkedIdentityHashMap(int initialCapacity) {
        d_map = new LinkedHashMap<>(Math.max(16, (int) (initialCapacity / 0.75f) + 1));
    }

    public LinkedIdentityHashMap(Map<? extends K, ? extends V> m) {
        this(m.size());
        putAll(m);
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return d_map.containsKey(new IdKey<>(key));
    }

    @Override
    public V get(Object key) {
        return d_map.get(new IdKey<>(key));
    }

    @Override
    public V put(K key, V value) {
        return d_map.put(new IdKey<>(key), value);
    }

    @Override
    public V remove(Object key) {
        return d_map.remove(new IdKey<>(key));
    }

    @Override
    public void clear() {
        d_map.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                Iterator<Map.Entry<IdKey<K>, V>> it = d_map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @Override
                    public Map.Entry<K, V> next() {
                        Map.Entry<IdKey<K>, V> e = it.next();
                        return new AbstractMap.SimpleEntry<K, V>(e.getKey().obj, e.getValue()) {
                            private static final long serialVersionUID = 1L;

                            @Override
                            public V setValue(V value) {
                                super.setValue(value);
                                return e.setValue(value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        it.remove();
                    }
                };
            }

            @Override
            public int size() {
                return d_map.size();
            }

            @Override
            public void clear() {
                d_map.clear();
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public LinkedIdentityHashMap<K, V> clone() {
        try {
            LinkedIdentityHashMap<K, V> ret = (LinkedIdentityHashMap<K, V>) super.clone();
            ret.d_map = new LinkedHashMap<>(d_map);
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(d_map.size());
        for (Map.Entry<IdKey<K>, V> e : d_map.entrySet()) {
            out.writeObject(e.getKey().obj);
            out.writeObject(e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int n = in.readInt();
        d_map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            K k = (K) in.readObject();
            d_map.put(new IdKey<>(k), (V) in.readObject());
        }
    }
}
