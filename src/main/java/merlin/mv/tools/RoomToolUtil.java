/*
 * Traces a path from one point to another across the faces of egress room models and returns it as
 * a list of room and segment pieces. project tries the forward direction first and then the
 * reverse. Each try is a depth-first search over segments. The data-level findProjections finds
 * every room under the current point. The model-level findProjections walks one face from that
 * point toward the target until it meets a face edge or the target. A segment that ends at the
 * target stops the search, ProjectionNode.flatten rebuilds the ordered path, and convertToMap
 * regroups the pieces per room.
 */
package merlin.mv.tools;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class RoomToolUtil {
    /**
     * Both tries append into the same ret. The reverse try only runs after the forward try returns
     * false, and by then the forward try may already have added the last partial path it found.
     */
    public static void project(MerlinData data, Point3d p1, Point3d p2, List<Projection> ret) {
        Point3d[][] pairs = { { p1, p2 }, { p2, p1 } };
        for (Point3d[] pair : pairs)
            if (projectOneWay(data, pair[0], pair[1], ret))
                return;
    }

    /**
     * Returns all projections if it can project to p2. Otherwise returns the
     * projections of the last path tried.
     * 
     * @return true if it projected to p2
     */
    private static boolean projectOneWay(MerlinData data, Point3d p1, Point3d p2, List<Projection> ret) {
        Vector3d p1p2 = Util3D.vector(p1, p2);
        // The deque is used as a stack through addLast and pollLast, so the most recently found
        // projection is explored first, giving depth-first order.
        Deque<ProjectionNode> stack = new ArrayDeque<>();
        List<Projection> projs = new ArrayList<>();

        // The first search has no previous segment. If nothing lies under p1, the stack stays
        // empty, the loop is skipped and false is returned with nothing added.
        findProjections(data, null, p1, p2, p1p2, projs);
        for (Projection proj : projs)
            stack.addLast(new ProjectionNode(null, proj));

        while (!stack.isEmpty()) {
            ProjectionNode npn = stack.pollLast();
            // A node whose segment ends at p2 (within 1e-6) is a full path, and flatten writes it
            // into ret from the first segment to the last.
            if (npn.projection.seg.p2.epsilonEquals(p2, 1e-6)) {
                npn.flatten(ret);
                return true;
            }

            // The next search starts where this segment ends and aims straight at p2 again. This
            // segment is passed along so that a vertical face can keep the same direction.
            p1 = npn.projection.seg.p2;
            projs.clear();
            findProjections(data, npn.projection.seg, p1, p2, Util3D.vector(p1, p2), projs);
            // A dead end with other branches still stacked just drops this node. A dead end with
            // nothing left reports the last path tried and fails the whole try.
            if (projs.isEmpty() && stack.isEmpty()) {
                npn.flatten(ret);
                return false;
            }

            for (Projection proj : projs)
                stack.addLast(new ProjectionNode(npn, proj));

        }
        // Reached only when the first search found nothing.
        return false;
    }

    /**
     * Returns true if it fully projects to p2.
     */
    private static boolean findProjections(MerlinData data, LineSeg prevSeg, final Point3d p1, final Point3d p2, final Vector3d dir,
            final List<Projection> ret) {
        final ArrayList<LineSeg> segs = new ArrayList<>();
        try {
            // The locator is queried with a zero-size box at p1 and 1e-6 tolerance, so mark sees
            // geometry touching p1. Anything that is not an EgressRoom is skipped.
            data.geomLocation.getLocator().find(new AABoxTest(new AABox(p1, p1), 1e-6), new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc src, Containment containment) {
                    if (!(src instanceof EgressRoom))
                        return;
                    EgressRoom room = (EgressRoom) src;
                    // segs is reused for every room and cleared first, so each room's results are
                    // copied into ret as Projections tagged with that room.
                    segs.clear();
                    boolean full = findProjections(room.getModel(), prevSeg, p1, p2, dir, segs);
                    // When a room reaches p2, its single segment replaces everything gathered so
                    // far. The CancellationException stops the locator walk, and the catch below
                    // turns it into the true result.
                    if (full)
                        ret.clear();
                    for (LineSeg seg : segs)
                        ret.add(new Projection(room, seg));
                    if (full)
                        throw new CancellationException();
                }
            }, false);
        } catch (CancellationException ex) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if it fully projects to p2.
     */
    private static boolean findProjections(Model model, LineSeg seg, Point3d p1, Point3d p2, Vector3d dir, List<LineSeg> ret) {
        // Only faces that contain p1 can start a segment. If there are none, this room offers no
        // way forward.
        List<Face> faces = findFaces(model, p1);
        if (faces.isEmpty())
            return false;
        Point3d mid = Util3D.getMidPoint(p1, p2);
        for (Face face : faces) {
            Vector3d[] vecs;
            // A plane normal with z ≈ 0 means a vertical face, so heading toward p2 is replaced by
            // probing up or down the face.
            if (theUtil.eq0(face.plane.z, 1e-6)) {
                // This is a vertical face.
                double len = face.getBounds().getHeight() * 1.1;
                // The previous segment has equal x and y at both ends, so it was vertical. The
                // path keeps climbing or descending in that direction instead of trying both ways.
                if (seg != null && eq2d(seg.p1, seg.p2, 1e-6)) {
                    Vector3d vec = Util3D.vectorN(seg.p1, seg.p2);
                    vec.scale(len);
                    vecs = new Vector3d[] { vec };
                } else {
                    vecs = new Vector3d[] { new Vector3d(0, 0, len), new Vector3d(0, 0, -len) };
                }
            } else {
                // On a sloped or flat face, dir keeps its horizontal part and gets the z that lays
                // it in the face's plane, so p3 lies above or below p2's x/y.
                vecs = new Vector3d[] { projectAlongZ(face.plane, dir) };
            }

            for (Vector3d vec : vecs) {
                Point3d p3 = Util3D.add(p1, vec);

                // Edges come from an R-tree query on segment p1-p3, and only edges that bound this
                // face are kept.
                List<Edge> edges = model.findEdge(new LineSegRTreeTest(p1, p3));
                double minf = Double.MAX_VALUE;
                Point3d inter = null;
                for (Edge edge : edges) {
                    if (!edge.faces.contains(face))
                        continue;
                    // pp[0] places the hit along p1-p3 and is minimised to find the nearest
                    // crossing. pp[1] is passed to edge.curve.get to obtain the hit point.
                    double[] pp = Inter3D.lineSegLineSegIntersection(p1, p3, edge.curve.get(0), edge.curve.get(1), 1e-6);
                    if (pp != null && pp[0] >= minf)
                        continue;
                    // A hit at parameter ≈ 0 is p1 itself, such as the edge the previous segment
                    // ended on. It is skipped so every segment has length.
                    if (pp == null || theUtil.eq0(pp[0], 1e-6))
                        continue;
                    minf = pp[0];
                    inter = edge.curve.get(pp[1]);
                }
                // If no edge is crossed but p2 and the midpoint of p1-p2 both lie on the face, the
                // segment can run straight to p2.
                if (inter == null && pointInFace(model, face, p2) && pointInFace(model, face, mid)) {
                    minf = 1;
                    inter = p2;
                }

                if (inter == null)
                    continue;
                // The midpoint test rejects segments that leave the face, for example by cutting
                // across a notch in a concave face.
                if (!pointInFace(model, face, Util3D.getMidPoint(p1, inter)))
                    continue;

                // Reaching p2 discards the other candidates, so ret holds only this segment.
                boolean full = inter.epsilonEquals(p2, 1e-6);
                if (full)
                    ret.clear();
                ret.add(new LineSeg(p1, inter));
                if (full)
                    return true;
            }
        }

        return false;
    }

    /**
     * A point is on the face only if projecting it onto the face's plane leaves it unchanged under
     * Model.compare, and the model's face test also reports it as on the face.
     */
    private static boolean pointInFace(Model model, Face face, Point3d pt) {
        Point3d p2 = face.plane.projectOntoPlane(pt);
        if (!Model.compare(p2, pt))
            return false;
        return model.testPointOnFace(face, p2).on;
    }

    private static boolean eq2d(Point3d p1, Point3d p2, double eps) {
        // Compares x and y only (largest axis difference), so (0,0,0) and (0,0,5) count as equal
        // and their segment counts as vertical.
        return Math.max(Math.abs(p1.x - p2.x), Math.abs(p1.y - p2.y)) <= eps;
    }

    private static List<Face> findFaces(Model model, Point3d pt) {
        List<Face> ret = new ArrayList<Face>();
        // Faces whose boxes hold the point are filtered down to those the point actually lies on.
        for (Face f : (List<Face>) (List) model.findFaces(new AABox(pt, pt))) {
            if (!pointInFace(model, f, pt))
                continue;
            ret.add(f);
        }
        return ret;
    }

    private static Point3d projectAlongZ(Plane3d plane, Point3d pt) {
        if (plane.z == 0)
            return pt;
        // Solves ax+by+cz+w=0 for z to drop the point vertically onto the plane. For example,
        // plane (0,0,1,-2) puts any point at z=2.
        double z = -(plane.w + plane.x * pt.x + plane.y * pt.getY()) / plane.z;
        if (z == pt.z)
            return pt;
        return new Point3d(pt.x, pt.getY(), z);
    }

    private static Vector3d projectAlongZ(Plane3d plane, Vector3d vec) {
        // Solves a·vx+b·vy+c·vz=0 for vz, so the vector lies in the plane and keeps its x and y;
        // normal (0,1,1) turns (0,4,0) into (0,4,-4). Vectors with no horizontal part, vertical
        // planes and vectors already in the plane come back as the same instance.
        if ((vec.x != 0 || vec.getY() != 0) && plane.z != 0 && plane.x * vec.x + plane.y * vec.getY() + plane.z * vec.z != 0) {
            double z = (-plane.x * vec.x - plane.y * vec.getY()) / plane.z;
            if (z == vec.z)
                return vec;
            return new Vector3d(vec.x, vec.getY(), z);
        } else {
            return vec;
        }
    }

    /**
     * One piece of a path: a segment lying on a face of the given room's model.
     */
    public static class Projection {
        public final EgressRoom room;
        public final LineSeg seg;

        public Projection(EgressRoom room, LineSeg seg) {
            this.room = room;
            this.seg = seg;
        }
    }

    /**
     * A search node that links back to the node it continued from. Root nodes have a null parent.
     */
    public static class ProjectionNode {
        public final ProjectionNode parent;
        public final Projection projection;

        public ProjectionNode(ProjectionNode parent, Projection projection) {
            this.parent = parent;
            this.projection = projection;
        }

        /**
         * Recurses to the root before adding, so ret receives segments in travel order. Recursion
         * depth equals the path length.
         */
        public void flatten(List<Projection> ret) {
            if (parent != null)
                parent.flatten(ret);
            ret.add(projection);
        }
    }

    public static Map<EgressRoom, List<LineSeg>> convertToMap(Collection<Projection> projections) {
        // Each room's list keeps its segments in input order.
        Map<EgressRoom, List<LineSeg>> result = new LinkedIdentityHashMap();
        for (Projection projection : projections) {
            List<LineSeg> segs = result.get(projection.room);
            if (segs == null) {
                segs = new ArrayList<>();
                result.put(projection.room, segs);
            }
            segs.add(projection.seg);
        }

        return result;
    }
}
