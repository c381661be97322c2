/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): a model vertex with its incident edges. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

public class Vertex extends AModelObj {
    private static final long serialVersionUID = 1L;

    public Point3d loc;
    /** Incident edges (rebuilt by the owning Model when it is read back). */
    public transient List<Edge> edges = new ArrayList<Edge>();
    /** The face an isolated vertex lies in, or null. */
    public transient Face face;

    public Vertex(Point3d loc) {
        this.loc = loc;
    }

    @Override
    public String toString() {
        return "Vertex" + loc;
    }
}
