/*
 * Reads the serialized linked set and, on resolve, replaces it with a collection chosen by its
 * hasher.
 */
package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.PtrHasher;

/** duplicate of theLinkedHashSet to make deserialization work */
public class theLinkedHashSet<E> extends theHashSet<E> implements Set<E>, Cloneable, Serializable {

  /**
   * Must equal the value recorded in the stream, or reading fails with InvalidClassException.
   */
  private static final long serialVersionUID = -2851667679971038690L;

  private Object readResolve() throws ObjectStreamException {
    // A PtrHasher yields a thunderheadeng LinkedIdentityHashSet; any other hasher yields a
    // java.util.LinkedHashSet that copies this set in iteration order.
    return getHasher() instanceof PtrHasher ? new thunderheadeng.util.LinkedIdentityHashSet(this) : new LinkedHashSet(this);
  }
}
