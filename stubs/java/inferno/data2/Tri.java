/* Stand-in for the vendor's inferno simulator library (not available): a navigation mesh triangle. */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class Tri implements Serializable, IIdentifiable {
    private static final long serialVersionUID = 1L;

    private final int d_id;
    public final ANode node;
    public final Terrain terrain;
    public final Vertex[] v;
    /** Half-edges: edges[i] goes from v[i] to v[(i+1)%3] (relinked by Mesh after deserialisation). */
    public transient WingedEdge[] edges = new WingedEdge[3];

    public Tri(int id, ANode node, Terrain terrain, Vertex v0, Vertex v1, Vertex v2) {
        d_id = id;
        this.node = node;
        this.terrain = terrain;
        v = new Vertex[] { v0, v1, v2 };
    }

    @Override
    public int getId() {
        return d_id;
    }

    public Point3d getCentroid() {
        Point3d c = new Point3d(v[0].p);
        c.add(v[1].p);
        c.add(v[2].p);
        c.scale(1d / 3d);
        return c;
    }

    /** @return twice the signed area of the XY projection. */
    public double getXYArea2() {
        Point3d a = v[0].p, b = v[1].p, c = v[2].p;
        return (b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y);
    }

    /** @return barycentric coordinates of (x,y) in the XY projection, or null if degenerate. */
    public double[] barycentricXY(double x, double y) {
        double d = getXYArea2();
        if (Math.abs(d) < 1e-12)
            return null;
        Point3d a = v[0].p, b = v[1].p, c = v[2].p;
        double l1 = ((b.x - x) * (c.y - y) - (c.x - x) * (b.y - y)) / d;
        double l2 = ((c.x - x) * (a.y - y) - (a.x - x) * (c.y - y)) / d;
        return new double[] { l1, l2, 1d - l1 - l2 };
    }

    /** @return the height of the triangle's plane at (x,y), or NaN if degenerate. */
    public double zAt(double x, double y) {
        double[] l = barycentricXY(x, y);
        if (l == null)
            return Double.NaN;
        return l[0] * v[0].p.z + l[1] * v[1].p.z + l[2] * v[2].p.z;
    }

    @Override
    public String toString() {
        return "Tri " + d_id;
    }
}
