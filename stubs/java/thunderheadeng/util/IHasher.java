/* Stand-in for the vendor's thunderheadeng.util library (not available): pluggable equality/hash for theHashMap keys. */
package thunderheadeng.util;

import java.io.Serializable;

public interface IHasher<T> extends Serializable {
    boolean equal(T owner, Object other);

    int hash(Object o);
}
