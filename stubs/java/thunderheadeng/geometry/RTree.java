/* Stand-in for the vendor's thunderheadeng.geometry library (not available): 3D R-tree (quadratic split) of boxed items. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/** Items are matched by identity on removal. While condensing is paused, emptied nodes are kept until resumed. */
public class RTree<T> {
    private static final class Node {
        final AABox box = new AABox();
        final boolean leaf;
        Node parent;
        final List<Object> children = new ArrayList<>(); // Node or Entry
        Node(boolean leaf) { this.leaf = leaf; }
    }

    private static final class Entry {
        final AABox box;
        final Object item;
        Node leaf;
        Entry(AABox box, Object item) { this.box = box; this.item = item; }
    }

    private final int d_min, d_max;
    private Node d_root = new Node(true);
    private final Map<Object, List<Entry>> d_entries = new IdentityHashMap<>();
    private int d_paused;

    public RTree() {
        this(2, 16);
    }

    public RTree(int minEntries, int maxEntries) {
        d_max = Math.max(4, maxEntries);
        d_min = Math.max(1, Math.min(minEntries, d_max / 2));
    }

    public int size() {
        int n = 0;
        for (List<Entry> l : d_entries.values())
            n += l.size();
        return n;
    }

    public AABox getBoundingBox() {
        return new AABox(d_root.box);
    }

    public void insert(AABox box, T item) {
        Entry e = new Entry(new AABox(box), item);
        d_entries.computeIfAbsent(item, k -> new ArrayList<>(1)).add(e);
        Node n = d_root;
        while (!n.leaf)
            n = chooseChild(n, e.box);
        e.leaf = n;
        n.children.add(e);
        adjust(n);
    }

    private static AABox boxOf(Object o) {
        return o instanceof Node ? ((Node) o).box : ((Entry) o).box;
    }

    private static double vol(AABox b) {
        return b.isValid() ? Math.max(b.getWidth(), 0) * Math.max(b.getDepth(), 0) * Math.max(b.getHeight(), 0)
                + (b.getWidth() + b.getDepth() + b.getHeight()) * 1e-9 : 0;
    }

    private static double grow(AABox a, AABox b) {
        AABox u = new AABox(a);
        u.add(b);
        return vol(u) - vol(a);
    }

    private Node chooseChild(Node n, AABox b) {
        Node best = null;
        double bestGrow = Double.POSITIVE_INFINITY, bestVol = 0;
        for (Object o : n.children) {
            Node c = (Node) o;
            double g = grow(c.box, b), v = vol(c.box);
            if (g < bestGrow || (g == bestGrow && v < bestVol)) {
                best = c;
                bestGrow = g;
                bestVol = v;
            }
        }
        return best;
    }

    /** Splits overfull nodes and refreshes boxes from n up to the root. */
    private void adjust(Node n) {
        while (n != null) {
            if (n.children.size() > d_max) {
                Node sib = split(n);
                if (n.parent == null) {
                    Node r = new Node(false);
                    r.children.add(n);
                    r.children.add(sib);
                    n.parent = r;
                    sib.parent = r;
                    d_root = r;
                    recompute(r);
                } else {
                    sib.parent = n.parent;
                    n.parent.children.add(sib);
                }
            }
            recompute(n);
            n = n.parent;
        }
    }

    private static void recompute(Node n) {
        n.box.reset();
        for (Object o : n.children)
            n.box.add(boxOf(o));
    }

    /** Quadratic split: moves part of n's children into a new sibling. */
    private Node split(Node n) {
        List<Object> all = new ArrayList<>(n.children);
        int s1 = 0, s2 = 1;
        double worst = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < all.size(); ++i) {
            for (int j = i + 1; j < all.size(); ++j) {
                AABox u = new AABox(boxOf(all.get(i)));
                u.add(boxOf(all.get(j)));
                double d = vol(u) - vol(boxOf(all.get(i))) - vol(boxOf(all.get(j)));
                if (d > worst) {
                    worst = d;
                    s1 = i;
                    s2 = j;
                }
            }
        }
        Node sib = new Node(n.leaf);
        List<Object> g1 = new ArrayList<>(), g2 = new ArrayList<>();
        AABox b1 = new AABox(boxOf(all.get(s1))), b2 = new AABox(boxOf(all.get(s2)));
        g1.add(all.get(s1));
        g2.add(all.get(s2));
        List<Object> rest = new ArrayList<>(all);
        rest.remove(Math.max(s1, s2));
        rest.remove(Math.min(s1, s2));
        while (!rest.isEmpty()) {
            if (g1.size() + rest.size() == d_min) {
                g1.addAll(rest);
                break;
            }
            if (g2.size() + rest.size() == d_min) {
                g2.addAll(rest);
                break;
            }
            Object o = rest.remove(rest.size() - 1);
            double d1 = grow(b1, boxOf(o)), d2 = grow(b2, boxOf(o));
            if (d1 < d2 || (d1 == d2 && g1.size() <= g2.size())) {
                g1.add(o);
                b1.add(boxOf(o));
            } else {
                g2.add(o);
                b2.add(boxOf(o));
            }
        }
        n.children.clear();
        setChildren(n, g1);
        setChildren(sib, g2);
        recompute(sib);
        return sib;
    }

    private static void setChildren(Node n, List<Object> c) {
        n.children.clear();
        n.children.addAll(c);
        for (Object o : c) {
            if (o instanceof Node)
                ((Node) o).parent = n;
            else
                ((Entry) o).leaf = n;
        }
    }

    /** Removes every entry of the item; false if it was not in the tree. */
    public boolean remove(T item) {
        List<Entry> es = d_entries.remove(item);
        if (es == null)
            return false;
        for (Entry e : es) {
            Node n = e.leaf;
            n.children.remove(e);
            if (d_paused == 0)
                condense(n);
            else
                for (Node p = n; p != null; p = p.parent)
                    recompute(p);
        }
        return true;
    }

    /** Drops empty nodes from n upwards and refreshes boxes. */
    private void condense(Node n) {
        while (n != null) {
            Node p = n.parent;
            if (n.children.isEmpty() && p != null)
                p.children.remove(n);
            else
                recompute(n);
            n = p;
        }
        while (!d_root.leaf && d_root.children.size() == 1) {
            d_root = (Node) d_root.children.get(0);
            d_root.parent = null;
        }
        if (!d_root.leaf && d_root.children.isEmpty())
            d_root = new Node(true);
    }

    public void pauseCondensing() {
        ++d_paused;
    }

    public void resumeCondensing() {
        if (d_paused > 0 && --d_paused == 0)
            condenseAll(d_root);
    }

    private void condenseAll(Node n) {
        if (!n.leaf) {
            for (Object o : new ArrayList<>(n.children))
                condenseAll((Node) o);
        }
        if (n.children.isEmpty())
            condense(n);
    }

    public void clear() {
        d_root = new Node(true);
        d_entries.clear();
    }

    /** Reports each item whose box the test does not reject. */
    public void find(ITest<AABox> test, IResult<? super T> result) {
        if (d_root.box.isValid())
            find(d_root, test, result, false);
    }

    @SuppressWarnings("unchecked")
    private void find(Node n, ITest<AABox> test, IResult<? super T> result, boolean inside) {
        for (Object o : n.children) {
            Containment c = inside ? Containment.INSIDE : test.test(boxOf(o));
            if (c == Containment.OUTSIDE)
                continue;
            if (o instanceof Node)
                find((Node) o, test, result, c == Containment.INSIDE);
            else
                result.mark((T) ((Entry) o).item, c);
        }
    }
}
