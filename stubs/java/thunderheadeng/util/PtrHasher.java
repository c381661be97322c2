/* Stand-in for the vendor's thunderheadeng.util library (not available): identity (==) hasher. */
package thunderheadeng.util;

public class PtrHasher implements IHasher<Object> {
    private static final long serialVersionUID = 1L;

    public PtrHasher() {
    }

    @Override
    public boolean equal(Object owner, Object other) {
        return owner == other;
    }

    @Override
    public int hash(Object o) {
        return System.identityHashCode(o);
    }
}
