/* Stand-in for the vendor's thunderheadeng.util library (not available): insertion-ordered theHashMap. */
package thunderheadeng.util;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class theLinkedHashMap<K, V> extends theHashMap<K, V> {
    public theLinkedHashMap(int cap, float load, IHasher<K> hasher) {
        super(cap, load, hasher);
    }

    @Override
    HashMap<Key, V> newMap(int cap, float load) {
        return new LinkedHashMap<>(Math.max(cap, 1), load);
    }
}
