/* Stand-in for the vendor's thunderheadeng.util library (not available): snapshot of the elements of a collection that pass a type and predicate filter
 * (insertion-ordered, identity semantics). */
package thunderheadeng.util;

import java.util.Collection;
import java.util.function.Predicate;

public class FilteredCollection<T> extends LinkedIdentityHashSet<T> implements IFilteredCollection<T> {
    private static final long serialVersionUID = 1L;

    private final boolean d_exclusive;

    /** type and p may be null (no restriction). */
    @SuppressWarnings("unchecked")
    public FilteredCollection(Collection<?> source, Class<T> type, Predicate<? super T> p) {
        boolean all = true;
        if (source != null) {
            for (Object o : source) {
                if ((type == null || type.isInstance(o)) && (p == null || p.test((T) o))) {
                    add((T) o);
                } else {
                    all = false;
                }
            }
        }
        d_exclusive = all && source != null && !source.isEmpty();
    }

    @Override
    public boolean isExclusive() {
        return d_exclusive;
    }
}
