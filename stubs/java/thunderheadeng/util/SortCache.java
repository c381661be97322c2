/* Stand-in for the vendor's thunderheadeng.util library (not available): snapshot list of a collection (its order kept) with O(1) identity index lookup. */
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class SortCache<T> {
    private final List<T> d_list;
    private final Map<Object, Integer> d_index = new IdentityHashMap<>();

    public SortCache(Collection<? extends T> c) {
        d_list = new ArrayList<>(c);
        for (int i = d_list.size() - 1; i >= 0; i--) {
            d_index.put(d_list.get(i), i);
        }
    }

    public int size() {
        return d_list.size();
    }

    public T get(int i) {
        return d_list.get(i);
    }

    /** Index of obj (by identity), or -1. */
    public int indexOf(Object obj) {
        Integer i = d_index.get(obj);
        return i == null ? -1 : i;
    }
}
