/*
 * Cleans up, checks and splits the face-edge models that describe egress rooms. cleanup works on a
 * clone and runs its passes in a fixed order: it drops edges and vertices attached to no face,
 * merges coplanar neighbouring faces, drops edges and vertices left dangling inside a single face,
 * joins collinear edges through two-edge vertices, and then repairs face orientation. Orientation
 * repair first flips faces pointing nearly straight down. It then walks outward from nearly flat
 * faces across shared edges and flips faces whose edge-use direction disagrees with their
 * neighbour's. Edges in group 1 are kept by the merge passes and act as the dividing lines used by
 * findBoundaries and separate.
 */
package merlin.data.egress.geom;

import java.awt.geom.Area;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AreaUtil;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class RoomUtil {

    /**
     * Horizontal plane z = 0; faces are projected onto it to get their footprint Area for the
     * overlap tests.
     */
    private static final Plane3d PLANE_Z0 = new Plane3d(0, 0, 1, 0);

    /**
     * Returns a cleaned clone, or the input model itself when a pass throws or when a face in the
     * result still uses an edge missing from the cleaned edge list. Each pass sees the model left
     * by the one before it. The filter stops two edges being joined at a vertex when it accepts
     * either of them.
     */
    public static Model cleanup(Model model, Predicate<Edge> filter) {
        try {
            Model cleaned = (Model) model.clone();
            removeExternalExtraneous(cleaned);
            mergeFaces(cleaned);
            removeInternalExtraneous(cleaned);
            mergeEdges(cleaned, filter);
            ensureProperFaceOrient(cleaned);
            // fall back to the original model if any face uses an edge the cleaned model lost
            for (Face face : cleaned.getFaces()) {
                for (FaceLoop loop : face.edgeLoops) {
                    for (EdgeUse use : loop.edges) {
                        if (!cleaned.getEdges().contains(use.edge)) {
                            return model;
                        }
                    }
                }
            }

            return cleaned;
        } catch (Exception e) {
            e.printStackTrace();
            return model;
        }
    }

    /**
     * Deletes edges that belong to no face, then vertices that lie on no face and have no edges
     * left. Edges go first, so vertices emptied by those deletions are caught in the same call.
     */
    private static void removeExternalExtraneous(Model model) {
        // Edges are collected before deletion so that the model's edge collection is not changed
        // while it is being iterated.
        List<Edge> extraneousEdges = new ArrayList<Edge>();
        for (Edge edge : model.getEdges()) {
            if (edge.faces.isEmpty()) {
                extraneousEdges.add(edge);
            }
        }
        for (Edge edge : extraneousEdges) {
            model.deleteEdge(edge, true);
        }

        List<Vertex> extraneousVertices = new ArrayList<Vertex>();
        for (Vertex vertex : model.getVerts()) {
            if (vertex.face != null) {
                continue;
            }

            if (vertex.edges.isEmpty()) {
                extraneousVertices.add(vertex);
            }
        }
        for (Vertex vertex : extraneousVertices) {
            model.deleteVertex(vertex);
        }
    }

    /**
     * Removes each edge outside group 1 that is shared by exactly two faces with equal groups
     * lying on the same plane within 1e-6, which merges those two faces into one. Edges between
     * faces of different groups stay as dividers.
     */
    private static void mergeFaces(Model model) {
        List<Edge> edges = new ArrayList<Edge>();
        for (Edge edge : model.getEdges()) {
            if (edge.partOfGroup(1)) {
                continue;
            }
            if (edge.faces.size() != 2) {
                continue;
            }
            Face face1 = edge.faces.get(0);
            Face face2 = edge.faces.get(1);
            if (!NmtUtil.equal(face1.groups, face2.groups)) {
                continue;
            }

            // The negated plane is also accepted, so two coplanar faces merge even when one is
            // oriented opposite to the other; orientation is repaired later in cleanup.
            if (face1.plane.epsilonEquals(face2.plane, 1e-06)
                    || face1.plane.epsilonEquals(face2.plane.negate(),
                            1e-06)) {
                edges.add(edge);
            }
        }
        for (Edge edge : edges) {
            model.removeEdgeFromFaces(edge);
        }
    }

    /**
     * Removes edges outside group 1 that are used by only one face, since they separate nothing.
     * It then drops face-attached vertices left without any edge.
     */
    private static void removeInternalExtraneous(Model model) {
        List<Edge> extraneousEdges = new ArrayList<Edge>();
        for (Edge edge : model.getEdges()) {
            if (edge.partOfGroup(1)) {
                continue;
            }
            if (edge.faces.size() != 1) {
                continue;
            }

            extraneousEdges.add(edge);
        }
        for (Edge edge : extraneousEdges) {
            model.removeEdgeFromFace(edge);
        }

        List<Vertex> extraneousVertices = new ArrayList<Vertex>();
        for (Vertex vertex : model.getVerts()) {
            if (vertex.edges.isEmpty() && vertex.face != null) {
                extraneousVertices.add(vertex);
            }
        }
        for (Vertex vertex : extraneousVertices) {
            model.removeVertexFromFace(vertex);
        }
    }

    /**
     * Fuses the two edges at each vertex that has exactly two edges when they run straight through
     * it, carry the same groups and the filter accepts neither. Removing the vertex from its edges
     * joins them.
     */
    private static void mergeEdges(Model model, Predicate<Edge> filter) {
        List<Vertex> verts = new ArrayList<Vertex>();
        for (Vertex vert : model.getVerts()) {
            if (vert.edges.size() != 2) {
                continue;
            }

            Edge edge1 = vert.edges.get(0);
            Edge edge2 = vert.edges.get(1);

            // Tangents are taken at parameter 0 and negated when the vertex is the edge's v2 end.
            // E.g. edge1 from (0,0,0) to (1,0,0) and edge2 from (1,0,0) to (2,0,0): tangent1
            // becomes (-1,0,0), tangent2 stays (1,0,0), the dot is -1 and the vertex is merged.
            Vector3d tangent1 = edge1.curve.getTangent(0);
            tangent1.normalize();
            Vector3d tangent2 = edge2.curve.getTangent(0);
            tangent2.normalize();

            if (vert == edge1.v2) {
                tangent1.negate();
            }
            if (vert == edge2.v2) {
                tangent2.negate();
            }

            // A dot product of -1 within 1e-6 means the two directions are opposite, i.e. the
            // edges are collinear through the vertex.
            if (!theUtil.eq(tangent1.dot(tangent2), -1,
                    1e-06)) {
                continue;
            }
            if (!groupsEqual(edge1.groups, edge2.groups)) {
                continue;
            }
            if (filter.test(edge1) || filter.test(edge2)) {
                continue;
            }

            verts.add(vert);
        }
        for (Vertex vert : verts) {
            model.removeVertexFromEdges(vert);
        }
    }

    /**
     * Returns true if any face was flipped. Downward faces are turned over first, so the flat
     * faces that seed the consistency walk, which the walk takes as correct, are no longer among
     * them.
     */
    public static boolean ensureProperFaceOrient(Model model) {
        boolean changed = false;

        Collection<Face> badFaces = findFlatFacesThatPointDown(model);
        for (Face badFace : badFaces) {
            badFace.flipOrient();
            changed = true;
        }

        badFaces = new LinkedHashSet<Face>();
        // Null is passed for otherFaces because faces the walk never reaches are not needed here.
        findInconsistentFaces(model, badFaces, null /* otherFaces */);
        for (Face badFace : badFaces) {
            badFace.flipOrient();
            changed = true;
        }

        return changed;
    }

    /**
     * Collects faces whose normal is within the fixed angle threshold of straight down. It returns
     * the shared empty set when none match; the deque is created on the first match, which is also
     * when the single warning is printed.
     */
    private static Collection<Face> findFlatFacesThatPointDown(Model model) {
        Collection<Face> bad = Collections.emptySet();

        Vector3d down = new Vector3d(0, 0, -1);
        for (Face face : model.getFaces()) {
            if (face.plane.getNormal().angle(down) <= 0.7766715171374766) {
                if (bad.isEmpty()) {
                    bad = new ArrayDeque<Face>();
                    System.err.println("Downward facing face detected.");
                }
                bad.add(face);
            }
        }

        return bad;
    }

    /**
     * Breadth-first walk across shared edges, starting from every nearly horizontal face, all
     * taken as correctly oriented. A face reached from a good face is good when the shared edge is
     * used in opposite directions by the two faces and bad when used in the same direction; from a
     * bad face the rule inverts. Bad faces go to badFaces and unreached faces to otherFaces;
     * either may be null.
     */
    private static void findInconsistentFaces(Model model,
            Collection<Face> badFaces, Collection<Face> otherFaces) {
        Collection<Face> unselectedFaces =
                new LinkedHashSet<Face>(model.getFaces());

        Deque<Face> flatStartFaces = new ArrayDeque<Face>();
        Collection<Face> selectedFaces = new LinkedHashSet<Face>();
        Vector3d up = new Vector3d(0, 0, 1);

        Vector3d down = new Vector3d(0, 0, -1);
        for (Face face : unselectedFaces) {
            if (face.plane.getNormal().angle(up) <= 0.7766715171374766
                    || face.plane.getNormal().angle(down) <= 0.7766715171374766) {
                flatStartFaces.add(face);
            }
        }
        unselectedFaces.removeAll(flatStartFaces);

        // Seeding with the start faces means the walk never re-judges them, so they are never
        // reported as bad.
        Collection<Face> wasSelectedFaces =
                new LinkedHashSet<Face>(flatStartFaces);
        Deque<ConnectedFace> possibleConnectedFaces =
                new ArrayDeque<ConnectedFace>();

        for (Face startFace : flatStartFaces) {
            wasSelectedFaces.add(startFace);
            for (ConnectedFace neighbor : getNeighborFaces(startFace, true)) {
                if (!wasSelectedFaces.contains(neighbor.face)) {
                    possibleConnectedFaces.add(neighbor);
                }
            }
        }

        while (!possibleConnectedFaces.isEmpty()) {
            // A face can be queued several times through different edges; only its first arrival
            // decides it, and later ones are skipped.
            ConnectedFace cface = possibleConnectedFaces.removeFirst();
            if (wasSelectedFaces.contains(cface.face)) {
                continue;
            }

            EdgeUse from = cface.fromEdgeUse;
            EdgeUse to = getEdgeUse(cface.face, from.edge);

            boolean selected;
            if (from.orient != to.orient) {
                selected = cface.fromFaceIsGood;
            } else {
                selected = !cface.fromFaceIsGood;
            }

            unselectedFaces.remove(cface.face);
            // Here selected means correctly oriented; the wrongly oriented faces are the ones
            // collected into selectedFaces for flipping.
            if (!selected) {
                selectedFaces.add(cface.face);
            }
            wasSelectedFaces.add(cface.face);

            for (ConnectedFace neighbor : getNeighborFaces(cface.face,
                    selected)) {
                if (!wasSelectedFaces.contains(neighbor.face)) {
                    possibleConnectedFaces.add(neighbor);
                }
            }
        }

        if (badFaces != null) {
            badFaces.addAll(selectedFaces);
        }
        if (otherFaces != null) {
            otherFaces.addAll(unselectedFaces);
        }
    }

    /**
     * Builds a ConnectedFace for every face on every edge of the given face. Each one records the
     * edge use it was reached through and the verdict passed in for the given face.
     */
    private static Collection<ConnectedFace> getNeighborFaces(Face face,
            boolean good) {
        Collection<ConnectedFace> neighbors = new LinkedHashSet<ConnectedFace>();

        for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse edgeUse : loop.edges) {
                for (Face otherFace : edgeUse.edge.faces) {
                    ConnectedFace cface =
                            new ConnectedFace(good, edgeUse, otherFace);
                    neighbors.add(cface);
                }
            }
        }

        neighbors.remove(face);

        return neighbors;
    }

    /**
     * Returns the first use of the edge in any of the face's loops, and throws
     * IllegalArgumentException when the face does not use it.
     */
    private static EdgeUse getEdgeUse(Face face, Edge edge) {
        for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse use : loop.edges) {
                if (use.edge.equals(edge)) {
                    return use;
                }
            }
        }
        throw new IllegalArgumentException("Face isn't using that edge.");
    }

    /**
     * Returns the room model's edges that pass the spatial test and belong to group 1, converted
     * to geometry curves in the order model.findEdge gives.
     */
    public static List<? extends ICurve> findBoundaries(
            IEgressOccupiable room, ITest<AABox> spatial) {
        Model model = room.getModel();
        List<ICurve> boundaries = new ArrayList<ICurve>();
        for (Edge edge : model.findEdge(spatial)) {
            if (!edge.partOfGroup(1)) {
                continue;
            }
            boundaries.add(GeomUtil.toGeomCurve(edge.curve));
        }
        return boundaries;
    }

    /**
     * Splits the model into groups of faces connected through edges outside group 1, so group 1
     * edges act as cuts. If one group holds every face, a one-element list with the input model
     * itself is returned; otherwise each group becomes a new Model. The shared used set puts each
     * face in exactly one group.
     */
    public static List<Model> separate(Model model) {
        List<Model> list = new ArrayList<Model>();
        LinkedIdentityHashSet<Face> used = new LinkedIdentityHashSet<Face>();
        for (Face value : model.getFaces()) {
            Set<Face> faces = findTouchingFaces(model, value, used);
            // Empty means this face already belongs to an earlier group.
            if (faces.isEmpty()) {
                continue;
            }
            if (faces.size() == model.getFaces().size()) {
                assert list.isEmpty();
                return Arrays.asList(model);
            }

            Model m2 = new Model();
            for (Face face : faces) {
                m2.addFace(face);
            }
            list.add(m2);
        }
        return list;
    }

    /**
     * Depth-first flood fill from value that returns an empty set when value was already used. A
     * face is marked used when pushed, not when popped, so each face is pushed at most once.
     */
    private static Set<Face> findTouchingFaces(Model model, Face value,
            Set<Face> used) {
        if (!used.add(value)) {
            return Collections.emptySet();
        }
        Stack<Face> stack = new Stack<Face>();
        stack.push(value);
        Set<Face> set = new LinkedIdentityHashSet<Face>();
        while (!stack.isEmpty()) {
            Face face = stack.pop();
            set.add(face);
            for (FaceLoop loop : face.edgeLoops) {
                for (EdgeUse use : loop.edges) {
                    if (use.edge.partOfGroup(1)) {
                        continue;
                    }
                    for (Face other : use.edge.faces) {
                        if (other != face && used.add(other)) {
                            stack.push(other);
                        }
                    }
                }
            }
        }
        return set;
    }

    /**
     * The first room keeps its colour and name. Every later room gets a random colour and its
     * index appended to its name, so a room named Room at index 2 becomes Room2.
     */
    public static void assignSeparatedProps(List<EgressRoom> rooms) {
        for (int i = 1; i < rooms.size(); i++) {
            EgressRoom room = rooms.get(i);
            room.setColor(theUtil.newRandomColor());
            room.setName(room.getName() + i);
        }
    }

    /**
     * Order-insensitive comparison: the lengths must match and every value of groups1 must appear
     * in groups2, so {1,2} equals {2,1}.
     */
    private static boolean groupsEqual(int[] groups1, int[] groups2) {
        if (groups1.length != groups2.length) {
            return false;
        }
        for (int group1 : groups1) {
            boolean found = false;
            for (int group2 : groups2) {
                if (group1 == group2) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether the non-vertical faces overlap in plan view by more than 0.5 in total area;
     * models with one face or none return false. Each face is searched with a column box spanning
     * its own X and Y bounds and the Z range of the model box scaled by 1.2, so faces at any
     * height are candidates.
     */
    public static boolean overlapsSelf(Model model) {
        if (model.getFaces().size() <= 1) {
            return false;
        }
        AABox box = model.getBoundingBox().scale(1.2);
        final double minZ = box.getMinZ();
        final double maxZ = box.getMaxZ();

        Set<Face> tested = new LinkedIdentityHashSet<Face>();
        // maxArea accumulates the overlaps of all pairs measured so far, and the check returns
        // true once it exceeds maxOver by more than 1e-9.
        double maxOver = .5; // total overlap area allowed
        double maxArea = 0;
        Map<Face, Area> idMap = new IdentityHashMap<Face, Area>();
        AABox fbox = new AABox();
        for (Face base : model.getFaces()) {
            if (!tested.add(base) || isVertical(base)) {
                continue;
            }
            box = base.getBounds();
            fbox.set(box.getMinX(), box.getMinY(), minZ, box.getMaxX(),
                    box.getMaxY(), maxZ);
            List<Face> over = model.findFaces(fbox);
            assert over.contains(base);
            if (over.size() <= 1) {
                continue;
            }
            for (Face other : over) {
                // Faces already used as a base are skipped, so each pair is measured only once.
                if (base == other || isVertical(other) || tested.contains(other)) {
                    continue;
                }
                Area baseArea = getArea(base, idMap);
                // When the base face yields no Area, its remaining candidates are skipped; a
                // candidate yielding none is skipped on its own.
                if (baseArea == null) {
                    break;
                }
                Area otherArea = getArea(other, idMap);
                if (otherArea == null) {
                    continue;
                }
                maxArea += getOverlap(baseArea, otherArea);
                if (theUtil.gt(maxArea, maxOver,
                        1e-09)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caches each face's footprint on z = 0 in idMap, keyed by identity. A null result is stored
     * too, and the containsKey check keeps it from being recomputed.
     */
    private static Area getArea(Face base, Map<Face, Area> idMap) {
        Area baseArea = idMap.get(base);
        if (baseArea == null && !idMap.containsKey(base)) {
            baseArea = GeomUtil.toArea(base, PLANE_Z0);
            idMap.put(base, baseArea);
        }
        return baseArea;
    }

    /**
     * Intersects a clone because Area.intersect changes the receiver in place, and area1 is a
     * cached footprint reused for other pairs.
     */
    private static double getOverlap(Area area1, Area area2) {
        Area area = (Area) area1.clone();
        area.intersect(area2);
        return AreaUtil.area(area, null, 0, 1e-09);
    }

    /**
     * A face counts as vertical when its plane's z coefficient is zero within 1e-9; such faces
     * project to a line, not an area, on z = 0.
     */
    private static boolean isVertical(Face base) {
        return theUtil.eq0(base.plane.z, 1e-09);
    }

    /**
     * One pending step of the orientation walk: face is the neighbour to judge, fromEdgeUse is how
     * the already-judged face uses the shared edge, and fromFaceIsGood is that face's verdict.
     */
    private static final class ConnectedFace {
        public final boolean fromFaceIsGood;
        public final EdgeUse fromEdgeUse;
        public final Face face;

        public ConnectedFace(boolean fromFaceIsGood, EdgeUse fromEdgeUse,
                Face face) {
            this.fromFaceIsGood = fromFaceIsGood;
            this.fromEdgeUse = fromEdgeUse;
            this.face = face;
        }
    }
}
