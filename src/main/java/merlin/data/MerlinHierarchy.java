/*
 * Records a parent-child tree between arbitrary objects. It uses two identity maps,
 * child-to-parent and parent-to-children, which are kept in step. Objects are matched by identity,
 * never by equals. Parent and path queries are delegated to Hierarchy, with getParent as the
 * parent lookup.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.util.Hierarchy;

import thunderheadeng.util.LinkedIdentityHashSet;

public class MerlinHierarchy implements Serializable {

  public static final long serialVersionUID = 1;
  
  private final Map<Object, Object> d_childParentMap = new IdentityHashMap();

  private final Map<Object,Set<Object>> d_parentChildMap = new IdentityHashMap();

  public MerlinHierarchy(){}

  public boolean addToHierarchy(Object parent, Object child){
    // put both records the new parent and returns the old one in a single lookup.
    final Object oldParent = d_childParentMap.put(child, parent);
    // Re-adding under the same parent leaves the child's place in its set unchanged.
    if (oldParent == parent){
      return true;
    }
    if (oldParent != null){
      // Detach from the old parent, then link to the new one
      d_childParentMap.put(child, oldParent);
      // Removal also drops the old parent's entry once its child set empties.
      removeFromHierarchy(child);
      d_childParentMap.put(child, parent);
    }
    Set<Object> children = d_parentChildMap.get(parent);
    if (children == null){
      // A parent's child set is created lazily, on its first child.
      children = new LinkedIdentityHashSet();
      d_parentChildMap.put(parent, children);
    }
    children.add(child);
    return true;
  }

  public boolean addAllToHierarchy(Object parent, Collection<? extends Object> children){
    boolean allAdded  = true;
    for (Object child : children){
      if (!addToHierarchy(parent, child)){
        allAdded = false;
      }
    }
    return allAdded;
  }

  public boolean removeFromHierarchy(Object child){
    final Object parent = d_childParentMap.remove(child);
    // Children without a recorded parent, such as roots, return false.
    if (parent == null) return false;
    final Set<Object> children = d_parentChildMap.get(parent);
    assert children != null;
    boolean removed = children.remove(child);
    assert removed;
    if (children.isEmpty()){
      // Empty sets are removed, so getChildren falls back to the empty set.
      d_parentChildMap.remove(parent);
    }
    return true;
  }

  public boolean removeAllFromHierarchy(Collection<? extends Object> children){
    boolean allRemoved = true;
    for (Object child : children){
      if (!removeFromHierarchy(child)){
        allRemoved = false;
      }
    }
    return allRemoved;
  }

  public<T> Iterator<T> iterateParents(Class<T> cls, Object obj){
    return Hierarchy.iterateParents(cls, obj, this::getParent);
  }

  public Object getParent(Object obj){
    return d_childParentMap.get(obj);
  }

  public Set<Object> getChildren(Object obj){
    Set<Object> children = d_parentChildMap.get(obj);
    if (children == null) children = Collections.EMPTY_SET;
    // Returns the internal set, not a copy. Editing it would not update the child-to-parent map.
    return children;
  }

  /**
   * Counts all descendants, excluding obj itself. If A has children B and C, and B has child D,
   * the result is 1+1 for B plus 1 for C, giving 3.
   */
  public int getNumChildren(Object obj){
    int result = 0;
    Set<Object> children = getChildren(obj);
    for (Object child : children){
      ++result;
      result += getNumChildren(child);
    }
    return result;
  }

  public Set<Object> getParents(Collection<? extends Object> objs){
    return Hierarchy.getParents(objs, this::getParent);
  }

  public boolean isDescendent(final Object obj, final Object child){
    return Hierarchy.isDescendent(obj, child, this::getParent);
  }
  
  public Object getCommonParent(Collection<? extends Object> objs){
    return Hierarchy.getCommonParent(objs, this::getParent);
  }
  
  public Object[] getPath(Object obj){
    return Hierarchy.getPath(obj, this::getParent);
  }

  public Object[] getPath(Object from, Object to, boolean includeTo){
    return Hierarchy.getPath(from, to, includeTo, this::getParent);
  }

  private void getPath(List<Object> path, Object obj, Object to, boolean includeTo){
    Hierarchy.getPath(path, obj, to, includeTo, this::getParent);
  }


}
