/* Stand-in for the vendor's inferno simulator library (not available): a half-edge of a navigation mesh triangle with its undirected base edge. */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class WingedEdge implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The undirected edge shared by the half-edges of a vertex pair (n1 has the lower vertex id). */
    public static class Base implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Vertex n1;
        public final Vertex n2;

        public Base(Vertex n1, Vertex n2) {
            this.n1 = n1;
            this.n2 = n2;
        }

        public Point3d getMidPoint() {
            Point3d m = new Point3d(n1.p);
            m.add(n2.p);
            m.scale(0.5d);
            return m;
        }

        public double getLength() {
            return n1.p.distance(n2.p);
        }
    }

    public final Base base;
    public final Tri tri;
    /** Start and end vertex in the triangle's order. */
    public final Vertex from, to;
    public EdgeData data = new EdgeData(EdgeData.NONE, null);
    /** The opposite half-edge, or null on an open edge (relinked by Mesh after deserialisation). */
    public transient WingedEdge twin;

    public WingedEdge(Base base, Tri tri, Vertex from, Vertex to) {
        this.base = base;
        this.tri = tri;
        this.from = from;
        this.to = to;
    }

    public boolean isExit() {
        return (data.type & EdgeData.EXIT) != 0;
    }

    public boolean isDoor() {
        return (data.type & EdgeData.DOOR) != 0;
    }

    public boolean isBoundary() {
        return data.type == EdgeData.BOUNDARY;
    }

    /**
     * @return the horizontal unit normal of this edge pointing out of its triangle
     *         (away from the opposite vertex).
     */
    public Vector3d getNormal() {
        double dx = to.p.x - from.p.x, dy = to.p.y - from.p.y;
        Vector3d n = new Vector3d(dy, -dx, 0d);
        Vertex opp = null;
        for (Vertex vv : tri.v)
            if (vv != from && vv != to)
                opp = vv;
        if (opp != null && n.x * (opp.p.x - from.p.x) + n.y * (opp.p.y - from.p.y) > 0d)
            n.negate();
        if (n.lengthSquared() > 0d)
            n.normalize();
        return n;
    }

    /** @return POSITIVE when flow goes out of this edge's triangle through the edge, else NEGATIVE. */
    public DoorDir getDir(Vector3d flow) {
        return flow.dot(getNormal()) >= 0d ? DoorDir.POSITIVE : DoorDir.NEGATIVE;
    }
}
