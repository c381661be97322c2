/* Stand-in for the vendor's inferno simulator library (not available): builds the navigation mesh, its topology and edge marks, and reports mesh errors. */
package inferno.data2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;

public class MeshBuilder {
    public enum ErrorLevel {
        LIGHT,
        MODERATE,
        CRITICAL
    }

    /** A triangle or marked edge given to the builder. */
    public interface MObj {
    }

    public static final class MTri implements MObj {
        public final ANode node;
        public final Terrain terrain;
        public final int i1, i2, i3;
        private final int d_index;

        private MTri(int index, ANode node, Terrain terrain, int i1, int i2, int i3) {
            d_index = index;
            this.node = node;
            this.terrain = terrain;
            this.i1 = i1;
            this.i2 = i2;
            this.i3 = i3;
        }
    }

    public static final class MEdge implements MObj {
        /** EdgeData type: 1 door, 3 exit door, 4 boundary. */
        public final int type;
        public final ANode node;
        public final int i1, i2;

        private MEdge(int type, ANode node, int i1, int i2) {
            this.type = type;
            this.node = node;
            this.i1 = i1;
            this.i2 = i2;
        }
    }

    public static class Error {
        public final ErrorLevel level;
        public final String msg;
        public final String fix;
        public final Collection<? extends MObj> offendingObjs;

        public Error(ErrorLevel level, String msg, String fix, Collection<? extends MObj> offendingObjs) {
            this.level = level;
            this.msg = msg;
            this.fix = fix;
            this.offendingObjs = offendingObjs;
        }

        @Override
        public String toString() {
            return level + ": " + msg;
        }
    }

    private final List<Point3d> d_points;
    private final List<MTri> d_tris = new ArrayList<>();
    private final List<MEdge> d_edges = new ArrayList<>();
    private Map<Long, List<MTri>> d_adj;

    public MeshBuilder(List<Point3d> points) {
        d_points = points;
    }

    /** @return the new triangle, or null when it is degenerate or has invalid indices. */
    public MTri addTri(ANode node, Terrain terrain, int i1, int i2, int i3) {
        int n = d_points.size();
        if (i1 == i2 || i2 == i3 || i1 == i3 || i1 < 0 || i2 < 0 || i3 < 0 || i1 >= n || i2 >= n || i3 >= n)
            return null;
        Vector3d a = new Vector3d(), b = new Vector3d(), c = new Vector3d();
        a.sub(d_points.get(i2), d_points.get(i1));
        b.sub(d_points.get(i3), d_points.get(i1));
        c.cross(a, b);
        if (c.length() < 1e-10)
            return null;
        MTri t = new MTri(d_tris.size(), node, terrain != null ? terrain : Terrain.OPEN, i1, i2, i3);
        d_tris.add(t);
        d_adj = null;
        return t;
    }

    public MEdge addExitDoorEdge(ANode door, int i1, int i2) {
        return addEdge(EdgeData.EXIT_DOOR, door, i1, i2);
    }

    public MEdge addDoorEdge(ANode door, int i1, int i2) {
        return addEdge(EdgeData.DOOR, door, i1, i2);
    }

    public MEdge addBoundaryEdge(int i1, int i2) {
        return addEdge(EdgeData.BOUNDARY, null, i1, i2);
    }

    private MEdge addEdge(int type, ANode node, int i1, int i2) {
        if (i1 == i2 || i1 < 0 || i2 < 0)
            return null;
        MEdge e = new MEdge(type, node, i1, i2);
        d_edges.add(e);
        return e;
    }

    /** @return the index the triangle's Tri gets in the finished mesh. */
    public int indexOf(MTri t) {
        return t.d_index;
    }

    /** @return the triangles that share the edge's vertex pair. */
    public List<MTri> getAdjTris(MEdge e) {
        List<MTri> l = getAdjMap().get(key(e.i1, e.i2));
        return l != null ? Collections.unmodifiableList(l) : Collections.<MTri>emptyList();
    }

    private Map<Long, List<MTri>> getAdjMap() {
        if (d_adj == null) {
            d_adj = new HashMap<>();
            for (MTri t : d_tris) {
                int[] ix = { t.i1, t.i2, t.i3 };
                for (int k = 0; k < 3; k++)
                    d_adj.computeIfAbsent(key(ix[k], ix[(k + 1) % 3]), x -> new ArrayList<>(2)).add(t);
            }
        }
        return d_adj;
    }

    private static long key(int a, int b) {
        int lo = Math.min(a, b), hi = Math.max(a, b);
        return ((long) lo << 32) | (hi & 0xffffffffL);
    }

    /**
     * Builds the mesh: vertices, triangles (ids in the order added), half-edges with twins, edge
     * marks, node triangles and door edges. Problems are added to errsOut.
     *
     * @param units only used to format lengths in messages (may be null).
     */
    public Mesh finish(List<Error> errsOut, IUnitSrc units) {
        // Vertices: those used by triangles, in index order
        Set<Integer> used = new java.util.TreeSet<>();
        for (MTri t : d_tris) {
            used.add(t.i1);
            used.add(t.i2);
            used.add(t.i3);
        }
        Map<Integer, Vertex> vmap = new HashMap<>();
        List<Vertex> verts = new ArrayList<>(used.size());
        for (int i : used) {
            Vertex v = new Vertex(verts.size(), new Point3d(d_points.get(i)));
            verts.add(v);
            vmap.put(i, v);
        }

        Set<ANode> nodes = new LinkedHashSet<>();
        for (MTri t : d_tris)
            if (t.node != null)
                nodes.add(t.node);
        for (MEdge e : d_edges)
            if (e.node != null)
                nodes.add(e.node);
        for (ANode n : nodes) {
            n.getMesh().clear();
            n.getDoorEdges().clear();
        }

        // Triangles and half-edges
        List<Tri> tris = new ArrayList<>(d_tris.size());
        List<WingedEdge> edges = new ArrayList<>(3 * d_tris.size());
        Map<Long, WingedEdge.Base> bases = new HashMap<>();
        Map<Long, List<WingedEdge>> halves = new LinkedHashMap<>();
        for (MTri mt : d_tris) {
            int[] ix = { mt.i1, mt.i2, mt.i3 };
            Tri t = new Tri(tris.size(), mt.node, mt.terrain, vmap.get(ix[0]), vmap.get(ix[1]), vmap.get(ix[2]));
            tris.add(t);
            if (mt.node != null)
                mt.node.getMesh().add(t);
            for (int k = 0; k < 3; k++) {
                int a = ix[k], b = ix[(k + 1) % 3];
                long key = key(a, b);
                WingedEdge.Base base = bases.get(key);
                if (base == null) {
                    base = new WingedEdge.Base(vmap.get(Math.min(a, b)), vmap.get(Math.max(a, b)));
                    bases.put(key, base);
                }
                WingedEdge we = new WingedEdge(base, t, t.v[k], t.v[(k + 1) % 3]);
                t.edges[k] = we;
                edges.add(we);
                halves.computeIfAbsent(key, x -> new ArrayList<>(2)).add(we);
            }
        }

        // Twins; report non-manifold edges
        for (Map.Entry<Long, List<WingedEdge>> e : halves.entrySet()) {
            List<WingedEdge> l = e.getValue();
            if (l.size() >= 2) {
                l.get(0).twin = l.get(1);
                l.get(1).twin = l.get(0);
            }
            if (l.size() > 2) {
                List<MTri> adj = new ArrayList<>();
                for (WingedEdge we : l)
                    adj.add(d_tris.get(we.tri.getId()));
                WingedEdge.Base b = l.get(0).base;
                errsOut.add(new Error(ErrorLevel.LIGHT,
                        String.format("Non-manifold navigation mesh edge from %s to %s is shared by %d triangles.",
                                fmt(b.n1.p, units), fmt(b.n2.p, units), l.size()),
                        "Check for overlapping rooms or stairs.", adj));
            }
        }

        // Edge marks
        boolean anyExit = false;
        for (MEdge me : d_edges) {
            List<WingedEdge> l = halves.get(key(me.i1, me.i2));
            if (l == null) {
                if (me.type == EdgeData.BOUNDARY)
                    continue;
                String what = me.type == EdgeData.EXIT_DOOR ? "Exit door" : "Door";
                errsOut.add(new Error(ErrorLevel.MODERATE,
                        String.format("%s \"%s\" edge from %s to %s does not lie on the navigation mesh.", what,
                                me.node != null ? me.node.name : "", fmt(d_points.get(me.i1), units),
                                fmt(d_points.get(me.i2), units)),
                        "Make sure the door touches the edge of a room.", Collections.singletonList(me)));
                continue;
            }
            EdgeData data = new EdgeData(me.type, me.node);
            for (WingedEdge we : l) {
                if (me.type == EdgeData.BOUNDARY && (we.data.type & EdgeData.DOOR) != 0)
                    continue;
                we.data = data;
                if ((me.type & EdgeData.DOOR) != 0 && me.node != null && !me.node.getDoorEdges().contains(we))
                    me.node.getDoorEdges().add(we);
            }
            if (me.type == EdgeData.EXIT_DOOR)
                anyExit = true;
            if (me.type == EdgeData.DOOR && (l.size() < 2 || l.get(0).tri.node == l.get(1).tri.node)) {
                errsOut.add(new Error(ErrorLevel.MODERATE,
                        String.format("Door \"%s\" does not connect two different rooms.",
                                me.node != null ? me.node.name : ""),
                        "Make sure the door touches a room on each side.", Collections.singletonList(me)));
            }
        }

        // Open edges without a mark become boundaries
        for (List<WingedEdge> l : halves.values())
            if (l.size() == 1 && l.get(0).data.type == EdgeData.NONE)
                l.get(0).data = new EdgeData(EdgeData.BOUNDARY, null);

        if (!anyExit)
            errsOut.add(new Error(ErrorLevel.CRITICAL, "The navigation mesh has no exit door.",
                    "Create at least one exit door on the edge of a room.", Collections.<MObj>emptyList()));

        return new Mesh(verts, tris, edges);
    }

    private static String fmt(Point3d p, IUnitSrc units) {
        return "(" + fmt(p.x, units) + ", " + fmt(p.y, units) + ", " + fmt(p.z, units) + ")";
    }

    private static String fmt(double meters, IUnitSrc units) {
        Unit<?> u = units != null ? units.getUnit() : null;
        if (u != null && !u.equals(SI.METER) && SI.METER.isCompatible(u))
            return String.format(Locale.ROOT, "%.3f %s", SI.METER.getConverterTo(u).convert(meters), u);
        return String.format(Locale.ROOT, "%.3f m", meters);
    }
}
