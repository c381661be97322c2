/* Stand-in for the vendor's thunderheadeng.util library (not available): predicate helpers. */
package thunderheadeng.util;

import java.util.function.Predicate;

public class Predicates {
    protected Predicates() {
    }

    public static <T> Predicate<T> alwaysTrue() {
        return Filters.acceptAll();
    }

    /** Whether p is the canonical always-false predicate (Filters.alwaysFalse()/rejectAll()). */
    public static boolean alwaysFalse(Predicate<?> p) {
        return p == Filters.REJECT_ALL;
    }
}
