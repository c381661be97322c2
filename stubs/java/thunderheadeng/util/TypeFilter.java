/* Stand-in for the vendor's thunderheadeng.util library (not available): predicate accepting instances of any of the given classes. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.function.Predicate;

public class TypeFilter<T> implements Predicate<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<?>[] d_types;

    public TypeFilter(Class<?>... types) {
        d_types = types.clone();
    }

    @Override
    public boolean test(T t) {
        for (Class<?> c : d_types) {
            if (c.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
