package merlin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import thunderheadeng.util.LinkedIdentityHashSet;

public class Hierarchy {
    /** Returns the path of the specified node.
     * @param node the starting node
     * @param parentMap a mapping from a node to its parent (returns null for a nodes that have
     *        no parent)
     * @return an array of nodes, starting at some root with the directed descendent sequence
     *        ending at node. If the starting node is a root this returns an array holding only that node.
    **/
    public static Object[] getPath(final Object node, final Function<Object,Object> parentMap) {
        return getPath(node, null, false, parentMap);
    }
    /** Returns the path of the specified node, using target as root (otherwise as getPath(node)).
    **/
    public static Object[] getPath(final Object node, final Object target, final boolean inclTarget, final Function<Object,Object> parentMap) {
        final List<Object> list = new ArrayList<>();
        getPath(list, node, target, inclTarget, parentMap);

        return list.toArray();
    }
    public static void getPath(final List<Object> list, final Object node, final Object target, final boolean inclTarget, final Function<Object,Object> parentMap) {
        if (node != target) {
            final Object parent = parentMap.apply(node);
            if (parent != null) {
                getPath(list, parent, target, inclTarget, parentMap);
            }
            list.add(node);
        }
        if (node == target && inclTarget) {
            list.add(node);
        }
    }


    /** @return an iterator over the ancestors of the specified node that are instances of instanceOf
     * (starting from the node's parent and proceeding up)
    **/
    public static <T> Iterator<T> iterateParents(final Class<T> instanceOf, final Object node, final Function<Object,Object> parentMap) {
        return new ParentIterator<T>(instanceOf, node, parentMap);
    }

    /** @return the set of all distinct ancestors of the specified objects
    **/
    public static Set<Object> getParents(final Collection<?> objs, final Function<Object,Object> parentMap) {
        Set<Object> parents = new LinkedIdentityHashSet();
        for (Object e : objs) {
            Object[] path = getPath(e, parentMap);
            for (int i = 0; i < path.length - 1; i++) {
                parents.add(path[i]);
            }
        }
        return parents;
    }

    /** @return true if node is equal to or a descendent of ancestor
    **/
    public static boolean isDescendent(final Object ancestor, final Object node, final Function<Object,Object> parentMap) {
        Object[] path = getPath(node, parentMap);
        for (Object p : path) {
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** @return the common parent of the nodes, or null if they are not all in the same tree
    **/
    public static Object getCommonParent(final Collection<?> nodes, final Function<Object,Object> parentMap) {
        if (nodes.isEmpty()) {
            return null;
        }
        Iterator<?> it = nodes.iterator();
        Object[] path = getPath(it.next(), parentMap);
        // The non-inclusive parental chain
        int i = path.length - 2;
        while (it.hasNext() && i >= 0) {
            Object e = it.next();
            while (i >= 0 && !isDescendent(path[i], e, parentMap)) {
                i--;
            }
        }

        return (i>=0)? path[i] : null;
    }

    /** Iterates over the parents of the node for the instances that are of the specified type
    **/
    public static class ParentIterator<T> implements Iterator<T> {
        private final Function<Object,Object> d_parentMap;
        private final Class<T> d_parentType;
        private T d_nextParent = null;

        public ParentIterator(final Class<T> parentType, final Object fromNode, final Function<Object,Object> parentMap) {
            d_parentType = parentType;
            d_parentMap = parentMap;
            prefetchNext(fromNode);
        }


        private void prefetchNext(Object node) {
            Object parent = d_parentMap.apply(node);
            while (parent != null && !d_parentType.isInstance(parent)) {
                parent = d_parentMap.apply(parent);
            }
            if (parent == null) {
                d_nextParent = null;
            } else {
                d_nextParent = (T)parent;
            }
        }

        @Override
        public boolean hasNext() {
            return d_nextParent != null;
        }

        @Override
        public T next() {
            Object result = d_nextParent;
            prefetchNext(result);
            return (T)result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
