/* Stand-in for the vendor's thunderheadeng.legacy.v1.util library (not available): the old name of the
   identity map, kept so old streams naming it can be read. */
package thunderheadeng.legacy.v1.util;

public class LinkedIdentityHashMap<K, V> extends thunderheadeng.util.LinkedIdentityHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public LinkedIdentityHashMap() {
    }
}
