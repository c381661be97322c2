/* Stand-in for the vendor's thunderheadeng.util library (not available): Map whose key equality and hash come from an IHasher. */
package thunderheadeng.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class theHashMap<K, V> extends AbstractMap<K, V> implements Cloneable {
    private final IHasher<K> d_hasher;
    private HashMap<Key, V> d_map;

    public theHashMap(int cap, float load, IHasher<K> hasher) {
        d_hasher = hasher;
        d_map = newMap(cap, load);
    }

    HashMap<Key, V> newMap(int cap, float load) {
        return new HashMap<>(Math.max(cap, 1), load);
    }

    public IHasher<K> getHasher() {
        return d_hasher;
    }

    @Override
    public int size() {
        return d_map.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return d_map.containsKey(new Key(key));
    }

    @Override
    public V get(Object key) {
        return d_map.get(new Key(key));
    }

    @Override
    public V put(K key, V value) {
        return d_map.put(new Key(key), value);
    }

    @Override
    public V remove(Object key) {
        return d_map.remove(new Key(key));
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
                Iterator<Map.Entry<Key, V>> it = d_map.entrySet().iterator();
                return new Iterator<Map.Entry<K, V>>() {
                    @Override
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Map.Entry<K, V> next() {
                        Map.Entry<Key, V> e = it.next();
                        return new AbstractMap.SimpleImmutableEntry<>((K) e.getKey().obj, e.getValue());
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
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        try {
            theHashMap<K, V> ret = (theHashMap<K, V>) super.clone();
            ret.d_map = (HashMap<Key, V>) d_map.clone();
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** A key compared through the hasher. */
    final class Key {
        final Object obj;

        Key(Object obj) {
            this.obj = obj;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof theHashMap.Key)) {
                return false;
            }
            Object other = ((theHashMap<?, ?>.Key) o).obj;
            return obj == other || (obj != null && d_hasher.equal((K) obj, other));
        }

        @Override
        public int hashCode() {
            return obj == null ? 0 : d_hasher.hash(obj);
        }
    }
}
