package merlin.legacy.v0011.thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import thunderheadeng.util.IHasher;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PtrHasher;
import thunderheadeng.util.theHashMap;
import thunderheadeng.util.theLinkedHashMap;

/** duplicate of theHashSet to make deserialization work */
public class theHashSet<E> extends AbstractSet<E> implements Set<E>, Cloneable, Serializable {

  static final long serialVersionUID = -5024744406713321676L;
  private transient theHashMap<E, Object> map;

  // Dummy value to associate with an Object in the backing Map
  private static final Object PRESENT = new Object();

  /**
   * Returns an iterator over the elements in this set. The elements are returned in no particular order.
   * 
   * @return an Iterator over the elements in this set
   */
  public Iterator<E> iterator() {
    return map.keySet().iterator();
  }

  /**
   * Returns the number of elements in this set (its cardinality).
   * 
   * @return the number of elements in this set (its cardinality)
   */
  public int size() {
    return map.size();
  }

  /**
   * Returns <tt>true</tt> if this set contains no elements.
   * 
   * @return <tt>true</tt> if this set contains no elements
   */
  public boolean isEmpty() {
    return map.isEmpty();
  }

  /**
   * Returns <tt>true</tt> if this set contains the specified element.
   * 
   * @param o
   *          element whose presence in this set is to be tested
   * @return <tt>true</tt> if this set contains the specified element
   */
  public boolean contains(Object o) {
    return map.containsKey(o);
  }

  /**
   * Adds the specified element to this set if it is not already present. If this set already contains the element,
   * the call leaves the set unchanged and returns <tt>false</tt>.
   * 
   * @param e
   *          element to be added to this set
   * @return <tt>true</tt> if this set did not already contain the specified element
   */
  public boolean add(E e) {
    return map.put(e, PRESENT) == null;
  }

  /**
   * Removes the specified element from this set if it is present.
   * 
   * @param o
   *          object to be removed from this set, if present
   * @return <tt>true</tt> if the set contained the specified element
   */
  public boolean remove(Object o) {
    return map.remove(o) == PRESENT;
  }

  /**
   * Removes all of the elements from this set. The set will be empty after this call returns.
   */
  @Override
  public void clear() {
    map.clear();
  }

  /**
   * Reconstitute the
   * <tt>HashSet</tt>
   * instance from a stream (that is, deserialize it).
   */
  private void readObject(java.io.ObjectInputStream s) throws java.io.IOException, ClassNotFoundException {
    // Read in any hidden serialization magic
    s.defaultReadObject();

    // Read hasher, capacity and load factor

    IHasher<E> hasher = (IHasher<E>) s.readObject();
    int cap = s.readInt();
    float load = s.readFloat();
    map = this instanceof theLinkedHashSet ? new theLinkedHashMap<E, Object>(cap, load, hasher) : new theHashMap<E, Object>(cap, load,
        hasher);

    // Read size
    int size = s.readInt();

    // Read in all elements in the proper order.
    for (int i = 0; i < size; i++) {
      E e = (E) s.readObject();
      map.put(e, PRESENT);
    }
  }

  @Override
  public Object clone() {
    try {
      theHashSet<E> ret = (theHashSet<E>) super.clone();
      ret.map = (theHashMap<E, Object>) map.clone();
      return ret;
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    boolean changed = false;
    for (Object element : c) {
      changed |= remove(element);
    }
    return changed;
  }

  @Override
  public int hashCode() {
    IHasher<E> f = map.getHasher();
    int result = 0;
    for (E element : this)
      if (element != null)
        result += f.hash(element);
    return result;
  }

  protected IHasher<E> getHasher() {
    return map.getHasher();
  }

  private Object readResolve() throws ObjectStreamException {
    return getHasher() instanceof PtrHasher ? new IdentityHashSet(this) : new HashSet(this);
  }
}
