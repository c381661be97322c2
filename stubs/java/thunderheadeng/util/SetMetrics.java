/* Stand-in for the vendor's thunderheadeng.util library (not available): an insertion-ordered identity set
 * (the selection) with per-class queries. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Set;

public class SetMetrics implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Decides which members a query is about. */
    public interface IFilter<T> {
        boolean accept(Object obj);
    }

    /** Accepts instances of one class. */
    public static class DefFilter<T> implements IFilter<T>, Serializable {
        private static final long serialVersionUID = 1L;

        private final Class<?> d_type;

        public DefFilter(Class<?> type) {
            d_type = type;
        }

        @Override
        public boolean accept(Object obj) {
            return d_type.isInstance(obj);
        }
    }

    private final LinkedIdentityHashSet<Object> d_set = new LinkedIdentityHashSet<>();

    public SetMetrics() {
    }

    public boolean add(Object obj) {
        return d_set.add(obj);
    }

    public boolean remove(Object obj) {
        return d_set.remove(obj);
    }

    public boolean contains(Object obj) {
        return d_set.contains(obj);
    }

    public boolean isEmpty() {
        return d_set.isEmpty();
    }

    public <T> boolean isEmpty(IFilter<T> filter) {
        for (Object o : d_set) {
            if (filter.accept(o)) {
                return false;
            }
        }
        return true;
    }

    /** Number of members that are instances of any of the classes (all members when none given). */
    public int getNum(Class<?>... classes) {
        if (classes == null || classes.length == 0) {
            return d_set.size();
        }
        int n = 0;
        for (Object o : d_set) {
            if (isInstance(o, classes)) {
                n++;
            }
        }
        return n;
    }

    /** True when there are members and each is an instance of one of the classes. */
    public boolean isExclusive(Class<?>... classes) {
        if (d_set.isEmpty()) {
            return false;
        }
        for (Object o : d_set) {
            if (!isInstance(o, classes)) {
                return false;
            }
        }
        return true;
    }

    /** A new set of the members that are instances of any of the classes. */
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final <T> Set<T> filter(Class<? extends T>... classes) {
        Set<T> ret = new LinkedIdentityHashSet<>();
        for (Object o : d_set) {
            if (isInstance(o, classes)) {
                ret.add((T) o);
            }
        }
        return ret;
    }

    /** A new set of the members the filter accepts. */
    @SuppressWarnings("unchecked")
    public <T> Set<T> filter(IFilter<T> filter) {
        Set<T> ret = new LinkedIdentityHashSet<>();
        for (Object o : d_set) {
            if (filter.accept(o)) {
                ret.add((T) o);
            }
        }
        return ret;
    }

    private static boolean isInstance(Object o, Class<?>[] classes) {
        for (Class<?> c : classes) {
            if (c.isInstance(o)) {
                return true;
            }
        }
        return false;
    }
}
