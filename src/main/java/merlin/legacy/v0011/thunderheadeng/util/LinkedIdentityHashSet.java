/*
 * Reads a serialized set through the package's theLinkedHashSet. readResolve then returns a
 * thunderheadeng.util.LinkedIdentityHashSet built from what was read.
 */
package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;

/** duplicate of LinkedIdentityHashSet to make deserialization work */
public class LinkedIdentityHashSet<V> extends theLinkedHashSet<V> {
  private static final long serialVersionUID = 1L;

  private Object readResolve() throws ObjectStreamException {
    return new thunderheadeng.util.LinkedIdentityHashSet(this);
  }
}
