/* Stand-in for the vendor's inferno simulator library (not available): a navigation mesh vertex. */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

public class Vertex implements Serializable, IIdentifiable {
    private static final long serialVersionUID = 1L;

    public final Point3d p;
    private final int d_id;

    public Vertex(int id, Point3d p) {
        d_id = id;
        this.p = p;
    }

    @Override
    public int getId() {
        return d_id;
    }
}
