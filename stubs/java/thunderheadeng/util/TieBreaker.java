/* Stand-in for the vendor's thunderheadeng.util library (not available): Comparator that never reports distinct objects
 * as equal (ties broken by identity hash, then by first-seen order), so sorted maps can hold equal keys. */
package thunderheadeng.util;

import java.util.Comparator;
import java.util.Map;
import java.util.IdentityHashMap;

public class TieBreaker<T> implements Comparator<T> {
    private final Comparator<T> d_inner;
    /** Only for the rare objects whose identity hashes collide. */
    private final Map<Object, Long> d_seq = new IdentityHashMap<>();
    private long d_next;

    public TieBreaker(Comparator<T> inner) {
        d_inner = inner;
    }

    @Override
    public int compare(T a, T b) {
        int c = d_inner.compare(a, b);
        if (c != 0 || a == b) {
            return c;
        }
        c = Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
        return c != 0 ? c : Long.compare(seq(a), seq(b));
    }

    private synchronized long seq(Object o) {
        Long s = d_seq.get(o);
        if (s == null) {
            s = d_next++;
            d_seq.put(o, s);
        }
        return s;
    }
}
