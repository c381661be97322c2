/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): a planar model face bounded by an outer loop and hole loops. */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.PolyUtil;

public class Face extends AModelObj {
    private static final long serialVersionUID = 1L;

    public Plane3d plane;
    /** Outer loop first (counter-clockwise about the plane normal), then holes. Internal edges appear twice. */
    public List<FaceLoop> edgeLoops = new ArrayList<FaceLoop>();

    Face(Plane3d plane) {
        this.plane = plane;
    }

    public FaceLoop outerLoop() {
        return edgeLoops.isEmpty() ? null : edgeLoops.get(0);
    }

    public AABox getBounds() {
        AABox box = new AABox();
        for (FaceLoop l : edgeLoops) {
            for (EdgeUse u : l.edges)
                box.add(u.v1().loc);
        }
        return box;
    }

    /** Area of the face (outer loop less the holes). */
    public double getArea() {
        Vector3d n = plane.getNormal();
        double a = 0;
        for (FaceLoop l : edgeLoops)
            a += loopArea(l, n);
        return Math.abs(a);
    }

    static double loopArea(FaceLoop l, Vector3d n) {
        double x = 0, y = 0, z = 0;
        int num = l.edges.size();
        for (int i = 0; i < num; ++i) {
            Point3d a = l.edges.get(i).v1().loc, b = l.edges.get((i + 1) % num).v1().loc;
            x += a.y * b.z - a.z * b.y;
            y += a.z * b.x - a.x * b.z;
            z += a.x * b.y - a.y * b.x;
        }
        return 0.5 * (x * n.x + y * n.y + z * n.z);
    }

    /** Recomputes the plane from the outer loop (its winding gives the normal). */
    public void calcPlane() {
        FaceLoop l = outerLoop();
        if (l == null || l.edges.size() < 3)
            return;
        Point3d[] pts = new Point3d[l.edges.size()];
        for (int i = 0; i < pts.length; ++i)
            pts[i] = l.edges.get(i).v1().loc;
        plane = new Plane3d(pts);
    }

    /** Reverses the normal and every loop. */
    public void flipOrient() {
        plane = plane.negate();
        for (FaceLoop l : edgeLoops)
            reverse(l);
    }

    static void reverse(FaceLoop l) {
        List<EdgeUse> rev = new ArrayList<EdgeUse>(l.edges.size());
        for (int i = l.edges.size() - 1; i >= 0; --i) {
            EdgeUse u = l.edges.get(i);
            u.orient = !u.orient;
            rev.add(u);
        }
        l.edges = rev;
    }

    /** True when the edge lies inside the face (used twice by its loops) rather than on its boundary. */
    public boolean isInternalEdge(Edge e) {
        int n = 0;
        for (FaceLoop l : edgeLoops) {
            for (EdgeUse u : l.edges) {
                if (u.edge == e && ++n > 1)
                    return true;
            }
        }
        return false;
    }

    public Collection<Edge> getInternalEdges() {
        Map<Edge, Integer> count = new IdentityHashMap<Edge, Integer>();
        Collection<Edge> res = new LinkedHashSet<Edge>();
        for (FaceLoop l : edgeLoops) {
            for (EdgeUse u : l.edges) {
                if (count.merge(u.edge, 1, Integer::sum) == 2)
                    res.add(u.edge);
            }
        }
        return res;
    }

    /** Distinct edges used by this face. */
    Collection<Edge> getEdges() {
        Collection<Edge> res = new LinkedHashSet<Edge>();
        for (FaceLoop l : edgeLoops) {
            for (EdgeUse u : l.edges)
                res.add(u.edge);
        }
        return res;
    }

    /** The face as a polygon with holes (internal edges and degenerate loops dropped). */
    public IFace toGeomFace() {
        List<Point3d[]> loops = new ArrayList<Point3d[]>();
        for (List<Point3d> l : Triangulator.cleanLoops(this)) {
            if (l.size() >= 3)
                loops.add(l.toArray(new Point3d[l.size()]));
        }
        if (loops.isEmpty())
            return null;
        return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
    }

    /**
     * Triangulates the face. Internal edges and every loop vertex are kept; with a positive minimum angle (degrees)
     * interior points are added to improve thin triangles.
     */
    public Triangulation triangulate(double minAngleDeg) {
        return Triangulator.triangulate(this, minAngleDeg);
    }

    /** Appends the triangles to a shared indexed vertex list. */
    public void triangulate(int opts, Map<Point3d, Integer> index, List<Integer> outTris) {
        Triangulation t = Triangulator.triangulate(this, 0);
        if (t == null)
            return;
        int[] map = new int[t.verts.length];
        for (int i = 0; i < map.length; ++i) {
            Integer ix = index.get(t.verts[i]);
            if (ix == null) {
                ix = index.size();
                index.put(t.verts[i], ix);
            }
            map[i] = ix;
        }
        for (int i : t.tris)
            outTris.add(map[i]);
    }

    @Override
    public String toString() {
        return "Face" + java.util.Arrays.toString(groups) + getBounds();
    }
}
