/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): an oriented use of an edge in a face loop. */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;

public class EdgeUse implements Serializable {
    private static final long serialVersionUID = 1L;

    public Edge edge;
    /** True when the loop runs from edge.v1 to edge.v2. */
    public boolean orient;

    public EdgeUse(Edge edge, boolean orient) {
        this.edge = edge;
        this.orient = orient;
    }

    public Vertex v1() {
        return orient ? edge.v1 : edge.v2;
    }

    public Vertex v2() {
        return orient ? edge.v2 : edge.v1;
    }

    /** The edge curve in the direction of this use. */
    public IParametric3D curve() {
        if (orient)
            return edge.curve;
        return edge.curve != null ? edge.curve.reverse() : new LineSeg3D(edge.v2.loc, edge.v1.loc);
    }

    public Vector3d getTangent(double t) {
        return curve().getTangent(t);
    }

    public double length() {
        return edge.v1.loc.distance(edge.v2.loc);
    }

    public EdgeUse reverse() {
        return new EdgeUse(edge, !orient);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Edge)
            return o == edge;
        if (!(o instanceof EdgeUse))
            return false;
        EdgeUse u = (EdgeUse) o;
        return u.edge == edge && u.orient == orient;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(edge) * 2 + (orient ? 1 : 0);
    }

    @Override
    public String toString() {
        return "EdgeUse[" + v1().loc + " -> " + v2().loc + "]";
    }
}
