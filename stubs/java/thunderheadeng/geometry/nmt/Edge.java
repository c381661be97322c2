/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): a model edge between two vertices, with the faces that use it. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.LineSeg3D;

public class Edge extends AModelObj {
    private static final long serialVersionUID = 1L;

    public Vertex v1, v2;
    /** Straight curve running from v1 to v2. */
    public LineSeg3D curve;
    /** Faces using this edge: none for a free edge, one for a boundary or internal edge, two or more when shared. */
    public transient List<Face> faces = new ArrayList<Face>();

    public Edge(Vertex v1, Vertex v2) {
        this.v1 = v1;
        this.v2 = v2;
        updateCurve();
    }

    void updateCurve() {
        curve = new LineSeg3D(new javax.vecmath.Point3d(v1.loc), new javax.vecmath.Point3d(v2.loc));
    }

    Vertex other(Vertex v) {
        return v == v1 ? v2 : v1;
    }

    double length() {
        return v1.loc.distance(v2.loc);
    }

    @Override
    public String toString() {
        return "Edge[" + v1.loc + " - " + v2.loc + "]";
    }
}
