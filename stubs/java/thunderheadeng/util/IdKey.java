/* Stand-in for the vendor's thunderheadeng.util library (not available): identity wrapper used as a hash key by the identity collections. */
package thunderheadeng.util;

final class IdKey<T> {
    final T obj;

    IdKey(T obj) {
        this.obj = obj;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdKey && ((IdKey<?>) o).obj == obj;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(obj);
    }
}
