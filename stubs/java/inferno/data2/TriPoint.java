/* Stand-in for the vendor's inferno simulator library (not available): a point on a mesh triangle. */
package inferno.data2;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Point3d;

public class TriPoint implements Serializable {
    private static final long serialVersionUID = 1L;

    /** May be null when the point is off the mesh. */
    public final Tri tri;
    public final Point3d p;

    public TriPoint(Tri tri, Point3d p) {
        this.tri = tri;
        this.p = p;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TriPoint))
            return false;
        TriPoint t = (TriPoint) o;
        return tri == t.tri && Objects.equals(p, t.p);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(tri) * 31 + Objects.hashCode(p);
    }
}
