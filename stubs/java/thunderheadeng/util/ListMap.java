/* Stand-in for the vendor's thunderheadeng.util library (not available): a small Map kept as a list of entries (linear lookup, insertion order). */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ListMap<K, V> extends AbstractMap<K, V> implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<SimpleEntry<K, V>> d_entries = new ArrayList<>();

    public ListMap() {
    }

    public ListMap(Map<? extends K, ? extends V> m) {
        d_entries.ensureCapacity(m.size());
        putAll(m);
    }

    private int find(Object key) {
        for (int i = 0; i < d_entries.size(); i++) {
            if (Objects.equals(d_entries.get(i).getKey(), key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int size() {
        return d_entries.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return find(key) >= 0;
    }

    @Override
    public V get(Object key) {
        int i = find(key);
        return i < 0 ? null : d_entries.get(i).getValue();
    }

    @Override
    public V put(K key, V value) {
        int i = find(key);
        if (i >= 0) {
            return d_entries.get(i).setValue(value);
        }
        d_entries.add(new SimpleEntry<>(key, value));
        return null;
    }

    @Override
    public V remove(Object key) {
        int i = find(key);
        return i < 0 ? null : d_entries.remove(i).getValue();
    }

    @Override
    public void clear() {
        d_entries.clear();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return (Iterator) d_entries.iterator();
            }

            @Override
            public int size() {
                return d_entries.size();
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public ListMap<K, V> clone() {
        try {
            ListMap<K, V> ret = (ListMap<K, V>) super.clone();
            ret.d_entries = new ArrayList<>();
            for (SimpleEntry<K, V> e : d_entries) {
                ret.d_entries.add(new SimpleEntry<>(e));
            }
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
