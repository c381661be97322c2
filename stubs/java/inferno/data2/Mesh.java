/* Stand-in for the vendor's inferno simulator library (not available): the navigation mesh (vertices, triangles, half-edges) with point location. */
package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

public class Mesh implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Largest vertical distance between a point and the triangle found for it. */
    public static final double Z_TOLERANCE = 2.0d;
    private static final double EPS = 1e-9;

    private final List<Vertex> d_verts;
    private final List<Tri> d_tris;
    private final List<WingedEdge> d_edges;
    private transient Grid d_grid;

    public Mesh(List<Vertex> verts, List<Tri> tris, List<WingedEdge> edges) {
        d_verts = Collections.unmodifiableList(new ArrayList<>(verts));
        d_tris = Collections.unmodifiableList(new ArrayList<>(tris));
        d_edges = Collections.unmodifiableList(new ArrayList<>(edges));
    }

    public List<Vertex> getVerts() {
        return d_verts;
    }

    /** @return the triangles ordered by id. */
    public List<Tri> getTris() {
        return d_tris;
    }

    /** @return all half-edges. */
    public List<WingedEdge> getEdges() {
        return d_edges;
    }

    public Tri getTri(int id) {
        return d_tris.get(id);
    }

    /**
     * @return the triangle whose XY projection contains p and whose plane is vertically closest to p
     *         (within {@link #Z_TOLERANCE}), or null.
     */
    public Tri getTri(Point3d p) {
        if (d_tris.isEmpty())
            return null;
        Grid g = getGrid();
        Tri best = null;
        double bestDz = Double.POSITIVE_INFINITY;
        for (Tri t : g.candidates(p.x, p.y)) {
            double[] l = t.barycentricXY(p.x, p.y);
            if (l == null || l[0] < -EPS || l[1] < -EPS || l[2] < -EPS)
                continue;
            double z = l[0] * t.v[0].p.z + l[1] * t.v[1].p.z + l[2] * t.v[2].p.z;
            double dz = Math.abs(z - p.z);
            if (dz <= Z_TOLERANCE && dz < bestDz) {
                best = t;
                bestDz = dz;
            }
        }
        return best;
    }

    /** Topology links are transient (deep recursion otherwise); rebuild them. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Map<WingedEdge.Base, WingedEdge> first = new IdentityHashMap<>();
        for (Tri t : d_tris)
            t.edges = new WingedEdge[3];
        for (WingedEdge e : d_edges) {
            for (int k = 0; k < 3; k++)
                if (e.tri.v[k] == e.from)
                    e.tri.edges[k] = e;
            WingedEdge o = first.get(e.base);
            if (o == null)
                first.put(e.base, e);
            else if (o.twin == null) {
                o.twin = e;
                e.twin = o;
            }
        }
    }

    private synchronized Grid getGrid() {
        if (d_grid == null)
            d_grid = new Grid(d_tris);
        return d_grid;
    }

    /** Uniform XY grid of triangle references. */
    private static final class Grid {
        private final double d_minX, d_minY, d_cell;
        private final int d_nx, d_ny;
        private final List<List<Tri>> d_cells;

        Grid(List<Tri> tris) {
            double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
            for (Tri t : tris)
                for (Vertex v : t.v) {
                    minX = Math.min(minX, v.p.x);
                    minY = Math.min(minY, v.p.y);
                    maxX = Math.max(maxX, v.p.x);
                    maxY = Math.max(maxY, v.p.y);
                }
            int n = (int) Math.min(512, Math.ceil(Math.sqrt(tris.size())));
            double size = Math.max(maxX - minX, maxY - minY);
            d_cell = size > 0 ? size / Math.max(1, n) : 1d;
            d_minX = minX;
            d_minY = minY;
            d_nx = Math.max(1, (int) Math.floor((maxX - minX) / d_cell) + 1);
            d_ny = Math.max(1, (int) Math.floor((maxY - minY) / d_cell) + 1);
            d_cells = new ArrayList<>(d_nx * d_ny);
            for (int i = 0; i < d_nx * d_ny; i++)
                d_cells.add(new ArrayList<>(2));
            for (Tri t : tris) {
                double tx0 = Math.min(t.v[0].p.x, Math.min(t.v[1].p.x, t.v[2].p.x));
                double tx1 = Math.max(t.v[0].p.x, Math.max(t.v[1].p.x, t.v[2].p.x));
                double ty0 = Math.min(t.v[0].p.y, Math.min(t.v[1].p.y, t.v[2].p.y));
                double ty1 = Math.max(t.v[0].p.y, Math.max(t.v[1].p.y, t.v[2].p.y));
                for (int ix = ix(tx0 - 1e-6); ix <= ix(tx1 + 1e-6); ix++)
                    for (int iy = iy(ty0 - 1e-6); iy <= iy(ty1 + 1e-6); iy++)
                        d_cells.get(iy * d_nx + ix).add(t);
            }
        }

        private int ix(double x) {
            return Math.max(0, Math.min(d_nx - 1, (int) Math.floor((x - d_minX) / d_cell)));
        }

        private int iy(double y) {
            return Math.max(0, Math.min(d_ny - 1, (int) Math.floor((y - d_minY) / d_cell)));
        }

        List<Tri> candidates(double x, double y) {
            double fx = (x - d_minX) / d_cell, fy = (y - d_minY) / d_cell;
            if (fx < -1 || fy < -1 || fx > d_nx + 1 || fy > d_ny + 1)
                return Collections.emptyList();
            return d_cells.get(iy(y) * d_nx + ix(x));
        }
    }
}
