/* Stand-in for the vendor's thunderheadeng.util library (not available): java.util.function.Predicate factories. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.function.Predicate;

public class Filters {
    private static final Predicate<Object> ACCEPT_ALL = o -> true;
    /** The canonical always-false predicate (recognised by Predicates.alwaysFalse). */
    static final Predicate<Object> REJECT_ALL = o -> false;

    protected Filters() {
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> acceptAll() {
        return (Predicate<T>) ACCEPT_ALL;
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> acceptAll(Class<T> type) {
        return (Predicate<T>) ACCEPT_ALL;
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> rejectAll() {
        return (Predicate<T>) REJECT_ALL;
    }

    @SuppressWarnings("unchecked")
    public static <T> Predicate<T> rejectAll(Class<T> type) {
        return (Predicate<T>) REJECT_ALL;
    }

    public static <T> Predicate<T> alwaysFalse() {
        return rejectAll();
    }

    /** True unless the object is (identically) one of objs. */
    @SafeVarargs
    public static <T> Predicate<T> reject(T... objs) {
        IdentityHashSet<Object> set = new IdentityHashSet<>(java.util.Arrays.asList(objs));
        return o -> !set.contains(o);
    }

    public static <T> Predicate<T> reject(Collection<? extends T> objs) {
        IdentityHashSet<Object> set = new IdentityHashSet<>(objs);
        return o -> !set.contains(o);
    }

    /** True iff the object is (identically) one of objs. */
    public static <T> Predicate<T> accept(Collection<? extends T> objs) {
        IdentityHashSet<Object> set = new IdentityHashSet<>(objs);
        return set::contains;
    }

    @SafeVarargs
    public static <T> Predicate<T> or(Predicate<? super T>... ps) {
        Predicate<? super T>[] copy = ps.clone();
        return o -> {
            for (Predicate<? super T> p : copy) {
                if (p != null && p.test(o)) {
                    return true;
                }
            }
            return false;
        };
    }
}
