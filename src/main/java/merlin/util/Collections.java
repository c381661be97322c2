/*
 * Merges several collections into one without copying elements. group picks the cheapest form: an
 * empty immutable list for no arguments, the sole argument itself for one, otherwise a
 * CompositeCollection over the argument array. CompositeCollection answers queries by visiting its
 * members in array order and passes each mutation to every member. Its iterator,
 * CompositeIterator, walks the members in that same order and skips empty ones.
 */
package merlin.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class Collections {

    /** Returns a collection containing all of the elements of the specfied collections.
     * Important!: The returned collection may be a view of the arrays memory or a view
     * of a zero length array. Any subsequent changes to the array may change the returned
     * collection.
    **/
    public static <T> Collection<? extends T> group(final Collection<? extends T> ... collections) {
        if (collections.length == 0) {
            return java.util.Collections.emptyList();
        } else if (collections.length == 1) {
            // A single argument is handed back unwrapped, so changes through the result act
            // directly on the caller's collection.
            return collections[0];
        } else {
            return new CompositeCollection<T>(collections);
        }
    }
    
    public static class CompositeIterator<T> implements Iterator<T> {
        private final Collection<? extends T> d_collections[];

        private int d_currColl;
        private Iterator<? extends T> d_currIt;
        private Iterator<? extends T> d_lastIt;
        
        public CompositeIterator(Collection<? extends T> ... collections) {
            d_collections = collections;
            // -1 means "not yet positioned". init positions lazily on first use, so changes made
            // to members before iteration starts are still seen.
            d_currColl = -1;
            d_currIt = null;
        }

        @Override
        public boolean hasNext() {
            init();
            return d_currIt != null && d_currIt.hasNext();
        }

        @Override
        public T next() {
            init();

            // Once every member is exhausted, d_currIt is null and this returns null rather than
            // throwing.
            T result = null;
            if (d_currIt != null) {
                result = d_currIt.next();
                // Saved before inc moves on, so remove still reaches the iterator that produced
                // the last element.
                d_lastIt = d_currIt;
                inc();
            }
            return result;
        }

        @Override
        public void remove() {
            init();
            if (d_lastIt != null) {
                d_lastIt.remove();
                inc();
            }
        }
        
        /**
         * Keeps d_currIt either null or holding a next element. E.g. with members [a,b], [], [c]:
         * after b the index steps to 1 (empty), then to 2 and opens c; after c it reaches 3 and
         * d_currIt becomes null.
         */
        protected void inc() {
            while (d_currIt != null && !d_currIt.hasNext()) {
                if (++d_currColl < d_collections.length) {
                    d_currIt = d_collections[d_currColl].iterator();
                } else {
                    d_currIt = null;
                }
            }
        }
        
        protected void init() {
            if (d_currColl == -1) {
                // Stops at the first non-empty member; if all are empty, d_currColl ends at the
                // array length and d_currIt is null.
                for (d_currColl = 0; d_currColl < d_collections.length; d_currColl++) {
                    d_currIt = d_collections[d_currColl].iterator();
                    if (d_currIt.hasNext()) {
                        return;
                    }
                }
                d_currIt = null;
            }
        }

    }
    
    public static class CompositeCollection<T> extends AbstractCollection<T> {
        private final Collection<? extends T> d_collections[];
        
        public CompositeCollection(Collection<? extends T> ... collections) {
            d_collections = collections;
        }


        @Override
        public void clear() {
            for (Collection<?> c : d_collections) {
                c.clear();
            }
        }

        @Override
        public boolean contains(Object o) {
            for (Collection<?> c : d_collections) {
                if (c.contains(o)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isEmpty() {
            for (Collection<?> c : d_collections) {
                if (!c.isEmpty()) {
                    return false;
                }
            }
            return true;
        }


        @Override
        public boolean removeAll(final Collection<?> c) {
            boolean changed = false;
            for (Collection<?> cc : d_collections) {
                changed |= cc.removeAll(c);
            }
            return changed;
        }
        
        
        @Override
        public boolean remove(final Object o) {
            boolean changed = false;
            for (Collection<?> c : d_collections) {
                // Every member is asked, so an element held by two members is removed from both.
                changed |= c.remove(o);
            }
            return changed;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            boolean changed = false;
            for (Collection<?> cc : d_collections) {
                changed |= cc.retainAll(c);
            }
            return changed;
        }
        
        

        @Override
        public Iterator<T> iterator() {
            return new CompositeIterator<T>(d_collections);
        }

        @Override
        public int size() {
            int size = 0;
            for (Collection<?> c : d_collections) {
                // Member sizes are summed, so an element held by two members counts twice,
                // matching what iteration yields.
                size += c.size();
            }
            return size;
        }

    }
    
}
