/* Stand-in for the vendor's thunderheadeng.util library (not available): interning pool of equal values. */
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

public class HashPool<T> {
    private final Map<T, T> d_pool = new HashMap<>();

    public HashPool() {
    }

    /** An equal instance already in the pool, or candidate (which is then added). */
    public synchronized T getExisting(T candidate) {
        if (candidate == null) {
            return null;
        }
        T ret = d_pool.putIfAbsent(candidate, candidate);
        return ret != null ? ret : candidate;
    }
}
