/* Stand-in for the vendor's thunderheadeng.util library (not available): small set factories (LHS = insertion-ordered, IHS = identity). */
package thunderheadeng.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class Sets {
    protected Sets() {
    }

    @SafeVarargs
    public static <T> Set<T> fromArrayLHS(T... elems) {
        return new LinkedHashSet<>(Arrays.asList(elems));
    }

    /** A new ordered set holding base followed by more. */
    @SafeVarargs
    public static <T> Set<T> appendLHS(Set<? extends T> base, T... more) {
        Set<T> ret = new LinkedHashSet<>(base);
        ret.addAll(Arrays.asList(more));
        return ret;
    }

    @SafeVarargs
    public static <T> Set<T> fromArrayIHS(T... elems) {
        return new IdentityHashSet<>(Arrays.asList(elems));
    }
}
