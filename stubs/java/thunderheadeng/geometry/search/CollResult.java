/* Stand-in for the vendor's thunderheadeng.geometry library (not available): IResult that collects matches of one class. */
package thunderheadeng.geometry.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

/** Collects every marked object that is an instance of the given class (and passes the filter) into {@link #coll}. */
public class CollResult<S, T extends S> implements IResult<S> {
    public final Collection<T> coll;
    private final Class<T> d_class;
    private final Predicate<T> d_filter;

    public CollResult(Class<T> cl) {
        this(new ArrayList<T>(), cl, null);
    }

    public CollResult(Class<T> cl, Predicate<T> filter) {
        this(new ArrayList<T>(), cl, filter);
    }

    public CollResult(Collection<T> target) {
        this(target, null, null);
    }

    @SuppressWarnings("unchecked")
    public CollResult(Collection<? super T> target, Class<T> cl) {
        this((Collection<T>) target, cl, null);
    }

    private CollResult(Collection<T> target, Class<T> cl, Predicate<T> filter) {
        coll = target;
        d_class = cl;
        d_filter = filter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void mark(S obj, Containment how) {
        if (how == Containment.OUTSIDE || obj == null)
            return;
        if (d_class != null && !d_class.isInstance(obj))
            return;
        T t = (T) obj;
        if (d_filter != null && !d_filter.test(t))
            return;
        coll.add(t);
    }
}
