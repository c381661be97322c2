/*
 * Builds a walkable floor region from a picked point on imported building geometry and adds it as
 * a new egress room. run shows a progress monitor and calls extractFloor. extractFloor grows the
 * region with findFloor under a read lock, then under a write lock tags boundary edges, optionally
 * closes gaps, and creates, subtracts and registers the room inside one undo step. findFloor
 * spreads out face by face across edges from the pick face. For each reached face it first
 * imprints nearby walkable geometry (intersectFaces), then cuts away whatever sits within head
 * height above it (subtractObstructions). One working Model and a set of integer face and edge
 * groups carry all state between these steps.
 */
package merlin.actions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Holds the user's pick and the extraction settings; each instance performs one extraction, and
 * cancellation is seen through the shared TaskProgress.
 */
public class ExtractFloor3D extends AMerlinOp {
    /**
     * Shared with the progress monitor; when the monitor stops it, checkCancelled throws on the
     * next check.
     */
    private final TaskProgress d_progress = new TaskProgress();

    private ImportedGeom d_pickGeom = null;
    private Point3d d_pickLoc = null;
    /**
     * Slope limit measured from straight up; a face counts as walkable when either side's normal
     * is tilted less than this.
     */
    private double d_maxSlopeRad = 1.4835298641951802; // 85 degrees
    /**
     * When false, findFloor lowers the limit by 1e-6, so a face tilted exactly at the limit is
     * rejected.
     */
    private boolean d_slopeInclusive = false;
    /**
     * Passed to the spatial locator searches, which then also consider hidden geometry.
     */
    private boolean d_searchHidden = true;
    /**
     * Height of the clearance box above each floor face; geometry inside that box is cut out of
     * the floor.
     */
    private double d_headHeight = 1.8;
    /**
     * Gap size handed to CloseGapsAction; the gap-closing step is skipped when that call returns
     * the model unchanged.
     */
    private double d_closeGapSize = 0.0;

    /**
     * Orders the area keys of the TreeMaps that sort geometry by footprint area before it is
     * processed in descending order.
     */
    private static final Comparator<Double> s_areaComp = new TieBreaker<Double>(
            (a, b) -> a.compareTo(b)
    );

    public ExtractFloor3D(ImportedGeom pickGeom, Point3d pickLoc, double maxSlopeRad, double headHeight, double closeGapSize) {
        d_pickGeom = pickGeom;
        d_pickLoc = pickLoc;
        d_maxSlopeRad = maxSlopeRad;
        d_headHeight = headHeight;
        d_closeGapSize = closeGapSize;
    }

    protected TaskProgress getProgress() { return d_progress; }

    /**
     * Polled throughout the long loops so that stopping the monitor aborts extraction between
     * faces.
     */
    protected void checkCancelled() throws CancelledException {
        if (!d_progress.isRunning()) {
            throw CancelledException.INSTANCE;
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        // Without both a geometry and a location there is nothing to extract, so no monitor is
        // shown.
        if (d_pickGeom == null || d_pickLoc == null) {
            return;
        }

        theTimer timer = new theTimer();

        // Reset before the monitor starts so that a previous stop does not cancel this run at
        // once.
        d_progress.reset();
        guiProgressMonitor monitor = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Extracting 3D Floor"), true, d_progress);
        monitor.begin();
        try {
            extractFloor(app, data, d_pickGeom, d_pickLoc);
        }
        catch (ExtractException e) {
            // The monitor is ended before the modal dialog opens so that it does not stay over it;
            // the finally block ends it again on every path.
            monitor.end();
            JOptionPane.showMessageDialog(app.getActiveFrame(), e.getLocalizedMessage(), Intl.intl("Error Extracting Floor"), JOptionPane.ERROR_MESSAGE);
        }
        catch (CancelledException e) {
            // cancelled by the user; nothing to report
        }
        finally {
            monitor.end();
        }

        System.out.println("Elapsed: " + timer.curr());
        System.out.println("Test time: " + time);
    }

    /**
     * The floor is computed under a read lock and applied under a write lock. If findFloor throws,
     * nothing is written and no undo step is opened.
     */
    public void extractFloor(MerlinApp app, MerlinData data, ImportedGeom importedGeom, Point3d pickLoc) throws ExtractException, CancelledException
    {
        Model bldgModel = null;

        data.beginRead();
        try {
            bldgModel = findFloor(data, d_maxSlopeRad, d_slopeInclusive, d_headHeight, d_searchHidden, importedGeom, pickLoc);
        }
        finally {
            data.endRead();
        }

        data.beginWrite();
        try {
            Undo.begin(Intl.intl("Extract Floor"));

            // Every face, edge and vertex gets one of these two array instances, so they are
            // shared; groups should be replaced rather than changed in place.
            int[] bnGrp = {1};
            int[] defGrp = {0};

            bldgModel.getFaces().forEach(f -> f.groups = defGrp);

            // boundary edges go to group 1, all other edges to group 0
            bldgModel.getEdges().forEach(e -> {
                // Edges that bound the extracted region go to group 1, which closeGaps later
                // treats as a wall it will not cross.
                e.groups = isBoundaryEdge(e) ? bnGrp : defGrp;
            });

            // reset the groups of all verts
            bldgModel.getVerts().forEach(v -> v.groups = defGrp);

            // The gap-closed model, or the unchanged one, becomes the room geometry; the name
            // generator is advanced only after the room has taken the current name.
            Model closedModel = closeGaps(bldgModel, pickLoc);
            EgressRoom floor = new EgressRoom(data.roomNameGen.getCurrentName(), closedModel);
            floor.setColor(theUtil.newRandomColor());
            data.roomNameGen.nextName();

            // The new room is subtracted from existing components before it is added, all inside
            // the same undo step.
            SubtractAction.subtract(app, data, floor);
            NewCompUtil.addEgressComp(data, floor);

            Undo.end(data);
        }
        finally {
            data.endWrite();
        }
    }

    /**
     * Returns bldgModel unchanged when closing gaps changes nothing or the pick point no longer
     * lies on any face of the new model. Otherwise it returns a model of only the faces reachable
     * from the pick face without crossing group 1 edges.
     */
    private Model closeGaps(Model bldgModel, Point3d pickLoc) {
        Model model = CloseGapsAction.closeGaps(bldgModel, d_closeGapSize);
        // Reference equality shows that CloseGapsAction made no change, so no flood fill is
        // needed.
        if (model == bldgModel) {
            return bldgModel;
        }

        // The fill must start at the face under the original pick, so faces added by gap closing
        // that are unreachable from it are dropped.
        Face p = model.findFace(pickLoc);
        if (p == null) {
            return bldgModel;
        }

        // flood fill from the pick face without crossing boundary (group 1) edges
        final Set<Face> boundedFaces = new LinkedIdentityHashSet<>();
        final Deque<Face> stack = new ArrayDeque<>();
        stack.push(p);
        boundedFaces.add(p);
        while (!stack.isEmpty()) {
            p = stack.pop();
            for (FaceLoop loop : p.edgeLoops) {
                for (EdgeUse eu : loop.edges) {
                    if (eu.edge.partOfGroup(1)) {
                        continue;
                    }

                    for (Face f : eu.edge.faces) {
                        if (boundedFaces.add(f)) {
                            stack.push(f);
                        }
                    }
                }
            }
        }

        // Faces are added in discovery order because the set is insertion-ordered.
        Model newModel = new Model();
        for (Face f : boundedFaces) {
            newModel.addFace(f);
        }
        return newModel;
    }

    /**
     * An edge counts as a boundary when it is an obstruction edge (group Integer.MAX_VALUE, set by
     * projectAndSubtract) that lies on at least one face, or any other edge used by exactly one
     * face, which is an open border of the floor.
     */
    private static boolean isBoundaryEdge(Edge e) {
        return (e.partOfGroup(Integer.MAX_VALUE) && !e.faces.isEmpty()) ||
               (!e.partOfGroup(Integer.MAX_VALUE) && e.faces.size() == 1);
    }

    /**
     * Collects the isBoundaryEdge edges of the model in the model's edge order.
     */
    private static Collection<Edge> getBoundaryEdges(Model model) {
        List<Edge> edges = new ArrayList<>();
        for (Edge e : model.getEdges()) {
            if (isBoundaryEdge(e)) {
                edges.add(e);
            }
        }
        return edges;
    }

    /**
     * Flattens the geometry into planar polygons: polygon faces are kept as they are, and other
     * faces are triangulated with tolerance 0.1. The result order is stable, and findPickFace
     * relies on it for its face index.
     */
    private static Collection<IPolygon> getFaces(ImportedGeom imp) {
        List<IFace> faces = GeomUtil.explode(imp.getGeom(), IFace.class);
        List<IPolygon> polyFaces = new ArrayList<>(faces.size());
        for (IFace face : faces) {
            if (face instanceof IPolygon) {
                polyFaces.add((IPolygon)face);
            }
            else {
                // convert to triangles
                polyFaces.addAll(GeomUtil.convertToTriangles(0.1, face));
            }
        }
        return polyFaces;
    }

    /**
     * Builds one model from several geometries and gives each its own face group. The id is the
     * position of the geometry in the map's iteration order: the first entry gets 0, the second 1,
     * and so on. Progress advances once per input face.
     */
    private FaceExtraction extractFaces(MerlinApp app, MerlinData data,
                                        Map<ImportedGeom, Collection<IFace>> geoms) throws CancelledException {
        long startTime = System.nanoTime();

        int totFaces = 0;
        List<Collection<IFace>> faceGroups = new ArrayList<>();
        Map<ImportedGeom, Integer> geomGroupidMap = new LinkedIdentityHashMap<>();
        for (Map.Entry<ImportedGeom, Collection<IFace>> ent : geoms.entrySet()) {
            ImportedGeom geom = ent.getKey();
            Collection<IFace> faces = ent.getValue();
            totFaces += faces.size();
            int groupid = faceGroups.size();
            faceGroups.add(faces);
            geomGroupidMap.put(geom, groupid);
        }

        getProgress().setMax(totFaces);
        getProgress().setProgress(0);
        // Starts at 1 so that progress equals totFaces after the last face.
        int cntFaces = 1;

        Model model = new Model();
        for (int groupid = 0; groupid < faceGroups.size(); ++groupid) {
            for (IFace face : faceGroups.get(groupid)) {
                checkCancelled();
                getProgress().setProgress(cntFaces++);

                // The face count printed below can differ from totFaces because adding a face may
                // split or merge faces already in the model.
                addFaceToModel(face, model, groupid);
            }
        }
        checkCancelled();
        getProgress().setIndeterminate(true);

        long endTime = System.nanoTime();
        System.out.printf("Face extraction took %g seconds.%n", (endTime - startTime) * 1e-09);
        System.out.println("added " + totFaces + " faces");
        System.out.println("resulted in " + model.getFaces().size() + " faces");

        return new FaceExtraction(geomGroupidMap, model);
    }

    static double time = 0.0;

    /**
     * Picks the face of the given group whose plane passes through loc and that contains it,
     * preferring the closest projection. Returns null when no face qualifies.
     */
    private static Face findPickFace(Model model, int groupid, Point3d loc) {
        List<Face> faces = model.findFaces(new AABox(loc));
        Face ret = null;
        double minDist = Double.MAX_VALUE;
        for (Face p : faces) {
            if (!p.partOfGroup(groupid)) {
                continue;
            }

            // Model.compare must find the projected point equal to loc, so loc has to lie on the
            // face's plane within the model's tolerance; the candidates only share a bounding box
            // with loc.
            Point3d newLoc = p.plane.projectOntoPlane(loc);
            if (!Model.compare(loc, newLoc)) {
                continue;
            }

            double d2 = loc.distanceSquared(newLoc);
            // The face must also contain the projected point, so coplanar faces that only touch
            // the box are rejected.
            if (d2 < minDist && !model.testPointOnFace(p, newLoc).outside) {
                ret = p;
                minDist = d2;
            }
        }
        return ret;
    }

    /**
     * Returns the first polygon, in getFaces order, whose plane lies within 1e-6 of loc (squared
     * distance 1e-12) and whose classify call at tolerance 1e-6 reports positive; faceix is its
     * position in that order.
     */
    private static GeomFace findPickFace(ImportedGeom imp, Point3d loc) {
        int faceix = 0;
        for (IPolygon p : getFaces(imp)) {
            Point3d newLoc = p.getPlane().projectOntoPlane(loc);
            if (newLoc.distanceSquared(loc) < 1e-12 &&
                    p.classify(newLoc, 1e-6).positive) {
                return new GeomFace(imp, p, faceix);
            }
            ++faceix;
        }

        return null;
    }

    /**
     * Collects faces that share an edge with p, ignoring edges in excludeGroupid and faces already
     * in groupid. p itself is included when it is not in groupid, because p is one of the faces on
     * its own edges.
     */
    private static Set<Face> getNeighborFaces(Face p, int groupid, int excludeGroupid) {
        Set<Face> ret = new LinkedIdentityHashSet<>();
        for (FaceLoop loop : p.edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                if (eu.edge.partOfGroup(excludeGroupid)) {
                    continue;
                }

                for (Face f : eu.edge.faces) {
                    if (!f.partOfGroup(groupid)) {
                        ret.add(f);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Intersection and subtraction can delete or replace c.face. When that happens the method
     * takes the first face still tagged with groupid and keeps the side, or returns null when no
     * face carries that group any more.
     */
    private static FaceUse refindFace(Model model, FaceUse c, int groupid) {
        if (!model.getFaces().contains(c.face) ||
                !c.face.partOfGroup(groupid)) {
            Model.Group group = model.getGroup(groupid, true, false, false);
            if (group.faces.isEmpty()) {
                System.err.println("[239fd] Lost face during floor extraction.");
                return null;
            }
            c = new FaceUse(group.faces.iterator().next(), c.positive);
        }
        return c;
    }

    /**
     * Grows the floor from the pick face and returns a model that keeps only faces tagged
     * KEEP_GRP. It throws FAILED when loc lies on no face, INVALIDSLOPE when the pick face is too
     * steep on both sides, and NOT_ENOUGH_HEAD_ROOM when subtraction removes the floor under the
     * pick.
     */
    private Model findFloor(MerlinData data, double maxSlopeRad, boolean inclusive, double
            ceilingHeight, boolean searchHidden, ImportedGeom geom, Point3d pickLoc)
            throws ExtractException, CancelledException
    {
        // for self-consistency of results, we do not want the slope to be defined
        // differently by >= vs <
        if (!inclusive) {
            // With the 85 degree default of 1.48353 rad, the limit becomes 1.48353 - 1e-6, so the
            // strict < tests below also reject faces lying exactly on the limit.
            maxSlopeRad -= 1e-6;
        }

        GeomFace pgf = findPickFace(geom, pickLoc);
        if (pgf == null) {
            throw new ExtractException(ExtractException.Type.FAILED);
        }

        // The slope is measured from +z. A normal pointing straight up gives 0 and one pointing
        // straight down gives pi, so pi minus the slope is the slope of the opposite side.
        double slopeRad = getSlopeRad(pgf.face.getNormal());
        // A vertical face has a slope of pi/2 on both sides and fails both tests when the limit is
        // 85 degrees.
        if (slopeRad >= maxSlopeRad && Math.PI - slopeRad >= maxSlopeRad) {
            throw new ExtractException(ExtractException.Type.INVALIDSLOPE);
        }

        // Offset that lifts a floor plane to head height; it sets the clearance box in
        // subtractObstructions.
        Vector3d zVec = new Vector3d(0.0, 0.0, ceilingHeight);
        // One locator is reused for every spatial query in this extraction; it only collects
        // geometry for which getOptions(1) is false.
        Locator<ImportedGeom> locator = new Locator<>(ImportedGeom.class, ma -> !ma.getOptions(1));

        // Fixed group ids 0 to 5 tag face state; ids from ORIG_GRP + 1 upward are handed out one
        // per processed face as unique stepped groups, so refindFace can track that face's pieces.
        int ngroupid = 0;
        final int ISECT_GRP = ngroupid++;
        final int VISITED_GRP = ngroupid++;
        final int OBS_GRP = ngroupid++;
        final int FLOOR_GRP = ngroupid++;
        final int KEEP_GRP = ngroupid++;
        final int ORIG_GRP = ngroupid++;
        int groupid = ORIG_GRP + 1;

        // build a working model from the faces of the picked geometry
        Model model = new Model();
        Set<ImportedGeom> incGeoms = new IdentityHashSet<>();
        for (IPolygon p : getFaces(geom)) {
            addFaceToModel(p, model, ORIG_GRP);
        }
        incGeoms.add(geom);
        // Searches only ORIG_GRP so that the pick lands on the picked geometry and not on faces
        // added later.
        Face pick = findPickFace(model, ORIG_GRP, pickLoc);
        if (pick == null) {
            throw new ExtractException(ExtractException.Type.FAILED);
        }

        // Intersect all geometries with our original intersected face
        intersectFaces(data, model, pick, locator, incGeoms, searchHidden, maxSlopeRad, ISECT_GRP, VISITED_GRP);

        // the pick face may have been split, so find the face at the pick loc again
        pick = findPickFace(model, ORIG_GRP, pickLoc);
        if (pick == null) {
            throw new ExtractException(ExtractException.Type.FAILED);
        }

        // Subtract all geometries so that we don't extend beyond walls
        subtractObstructions(data, model, pick, locator, zVec, searchHidden, OBS_GRP, Integer.MAX_VALUE);

        // if nothing is left at the pick loc, there is no head room there
        pick = findPickFace(model, ORIG_GRP, pickLoc);
        // The pick face is looked up again after each change, because intersection and subtraction
        // replace faces in the model.
        if (pick == null) {
            throw new ExtractException(ExtractException.Type.NOT_ENOUGH_HEAD_ROOM);
        }

        // Depth-first work list of floor faces, each paired with the side that is walked on.
        Stack<FaceUse> stack = new Stack<>();
        // The side of the pick face that passes the slope test becomes the walking side; if the
        // up-facing side fails, the reversed side is tried.
        double m = getFaceSlopeRad(pick, true);
        if (m < maxSlopeRad) {
            stack.push(new FaceUse(pick, true));
        }
        else if (Math.PI - m < maxSlopeRad) {
            stack.push(new FaceUse(pick, false));
        }
        else {
            throw new ExtractException(ExtractException.Type.INVALIDSLOPE);
        }
        // FLOOR_GRP marks faces already considered for the floor, so no face is pushed twice.
        pick.addGroup(FLOOR_GRP);

        // Each popped face is kept, nearby geometry is imprinted around it, obstructions are cut
        // from its neighbours, and the remaining edge neighbours are queued.
        while (!stack.isEmpty()) {
            checkCancelled();
            FaceUse curr = stack.pop();
            curr.face.addGroup(KEEP_GRP);
            // The unique group survives the splits caused by intersecting and subtracting, so
            // refindFace can locate a piece of this face afterwards.
            int steppedGroup = groupid++;
            curr.face.addGroup(steppedGroup);

            // Neighbours not yet tagged VISITED_GRP have nearby geometry imprinted, so edges exist
            // where other objects meet the floor.
            for (Face f : getNeighborFaces(curr.face, VISITED_GRP, Integer.MAX_VALUE)) {
                intersectFaces(data, model, f, locator, incGeoms, searchHidden, maxSlopeRad, ISECT_GRP, VISITED_GRP);
                checkCancelled();
            }

            // Imprinting may have split the current face, so it is looked up again before its
            // neighbours are used.
            curr = refindFace(model, curr, steppedGroup);
            if (curr == null) {
                // We may have lost the face
                continue;
            }

            // subtract obstructions from the neighboring faces
            for (Face f : getNeighborFaces(curr.face, OBS_GRP, Integer.MAX_VALUE)) {
                // Obstructions are cut only from neighbours not yet tagged OBS_GRP, so each face
                // is processed once.
                subtractObstructions(data, model, f, locator, zVec, searchHidden, OBS_GRP, Integer.MAX_VALUE);
                checkCancelled();
            }

            // Refind the current face by its stepped group
            curr = refindFace(model, curr, steppedGroup);
            if (curr == null) {
                // We may have lost the face
                continue;
            }

            // Iterate over edge neighbors to add them to the floor if they have not been seen and
            // their slope matches
            for (FaceLoop loop : curr.face.edgeLoops) {
                for (EdgeUse eu : loop.edges) {
                    // Obstruction edges act as walls, and the region never grows across them.
                    if (eu.edge.partOfGroup(Integer.MAX_VALUE)) {
                        continue;
                    }

                    // getAdjacentFace settles which face and side continue the surface across the
                    // edge, which matters where more than two faces meet.
                    FaceUse f = getAdjacentFace(curr, eu);
                    if (f != null && !f.face.partOfGroup(FLOOR_GRP)) {
                        f.face.addGroup(FLOOR_GRP);
                        // Only the chosen side is tested. A neighbour that is too steep stays
                        // tagged FLOOR_GRP but never gets KEEP_GRP, so it is deleted below.
                        m = getFaceSlopeRad(f.face, f.positive);
                        if (m < maxSlopeRad) {
                            stack.push(f);
                        }
                    }
                }
            }
        }

        // Delete all faces that don't matter
        for (Face f : new ArrayList<>(model.getFaces())) {
            if (!f.partOfGroup(KEEP_GRP)) {
                model.deleteFace(f, true, true);
            }
        }

        return model;
    }

    /**
     * Across edge use eu, picks the face and side that turns least from the current side. It
     * compares Util3D.angle between the current normal and each candidate normal, measured about
     * the edge tangent. It returns null only when no other use of the edge exists.
     */
    private static FaceUse getAdjacentFace(FaceUse f, EdgeUse eu) {
        Vector3d n1 = getNormal(f.face, f.positive);
        // localEu reverses the edge use on the negative side, so the tangent at the middle of the
        // edge matches the winding of the side being walked.
        Vector3d avgVec = f.localEu(eu).getTangent(0.5);
        double minAngle = Double.MAX_VALUE;
        FaceUse bestF = null;
        // Every use of the edge by every face is a candidate, including a second use by the
        // current face itself.
        for (Face f2 : eu.edge.faces) {
            List<EdgeUse> eus = getEdgeUses(f2, eu.edge);
            assert !eus.isEmpty();

            for (EdgeUse eu2 : eus) {
                // skip the edge use we came from
                if (f2 == f.face && eu2.orient == eu.orient) {
                    continue;
                }

                // An edge use with the same orientation belongs to the opposite side of
                // the neighboring face.
                boolean positive = (eu.orient == eu2.orient) ? !f.positive : f.positive;
                Vector3d n2 = getNormal(f2, positive);

                double d = Util3D.angle(n1, n2, avgVec);
                if (d < minAngle) {
                    minAngle = d;
                    bestF = new FaceUse(f2, positive);
                }
            }
        }

        return bestF;
    }

    /**
     * A face may use the same edge more than once, for example along a slit in a loop, so every
     * use is returned.
     */
    private static List<EdgeUse> getEdgeUses(Face f, Edge e) {
        List<EdgeUse> eus = new ArrayList<>(2);
        for (FaceLoop fl : f.edgeLoops) {
            for (EdgeUse eu : fl.edges) {
                if (eu.edge == e) {
                    eus.add(eu);
                }
            }
        }
        return eus;
    }

    /**
     * A face together with the side that is walked on; positive means the side facing along the
     * plane normal.
     */
    private static class FaceUse {
        public final Face face;
        public final boolean positive;

        public FaceUse(Face f, boolean p) {
            face = f;
            positive = p;
        }

        /**
         * Flips the direction of the edge use when the negative side is walked on.
         */
        public EdgeUse localEu(EdgeUse eu) {
            return positive ? eu : new EdgeUse(eu.edge, !eu.orient);
        }
    }

    /**
     * Identifies a polygon of imported geometry by the identity of the geometry and its index in
     * getFaces order; the polygon itself takes no part in equality or hashing.
     */
    private static class GeomFace {
        public final ImportedGeom geom;
        public final int faceix;
        public final IPolygon face;

        public GeomFace(ImportedGeom geom, IPolygon face, int faceix) {
            this.geom = geom;
            this.face = face;
            this.faceix = faceix;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(geom) + faceix;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof GeomFace)) {
                return false;
            }
            GeomFace that = (GeomFace)other;
            return this.geom == that.geom && this.faceix == that.faceix;
        }
    }

    /**
     * Returns the plane normal, negated for the negative side.
     */
    private static Vector3d getNormal(Face f, boolean positive) {
        Vector3d n = f.plane.getNormal();
        if (!positive) {
            n.negate();
        }
        return n;
    }

    private static double getFaceSlopeRad(Face f, boolean positive) {
        return getSlopeRad(getNormal(f, positive));
    }

    /**
     * Returns the angle between n and +z. The normal need not be unit length, because only the
     * ratio used by atan2 matters. Example: (0, 1, 1) gives atan2(1, 1) = pi/4, so pi/2 - pi/4 =
     * pi/4.
     */
    private static double getSlopeRad(Vector3d n) {
        return Math.PI / 2.0 - Math.atan2(n.z, Math.sqrt(n.x * n.x + n.y * n.y));
    }

    /**
     * Pairs a box test with a filtered result collection for the model's spatial locator; the
     * results are valid only until the next reset.
     */
    private static class Locator<T extends IDisplayableGeomSrc> {
        public AABoxTest test = new AABoxTest(new AABox(), 1e-6);
        public final CollResult<IDisplayableGeomSrc, T> result;

        public Locator(Class<T> cl, Predicate<T> pred) {
            result = new CollResult<>(cl, pred);
        }

        /**
         * Replaces the test box and clears earlier hits, so one instance can serve every query in
         * turn.
         */
        private void reset(AABox box) {
            test = new AABoxTest(box, 1e-6);
            result.coll.clear();
        }

        public Collection<T> getResult() {
            return result.coll;
        }
    }

    /**
     * Maps each source geometry to the face group it was given in the shared model.
     */
    private static class FaceExtraction {
        private final Map<ImportedGeom, Integer> geomGroupidMap;
        private final Model model;

        public FaceExtraction(Map<ImportedGeom, Integer> geomGroupidMap, Model model) {
            this.geomGroupidMap = geomGroupidMap;
            this.model = model;
        }

        public Model.Group getGroup(ImportedGeom geom) {
            Integer groupid = geomGroupidMap.get(geom);
            if (groupid == null) {
                return null;
            }
            return model.getGroup(groupid.intValue());
        }
    }

    /**
     * Carries one of the user-facing failures from findFloor; run shows its message in an error
     * dialog.
     */
    private static class ExtractException extends Exception {
        public final Type type;

        /**
         * The message is the translated text the Type constant captured when the enum was
         * initialised.
         */
        public ExtractException(Type t) {
            super(t.msg);
            type = t;
        }

        public static enum Type {
            INVALIDSLOPE(Intl.intl("The slope of the chosen face exceeds the maximum allowable slope.")),
            NOT_ENOUGH_HEAD_ROOM(Intl.intl("There is insufficient head room at the chosen location.")),
            FAILED(Intl.intl("A room cannot be extracted from the chosen location."));

            public final String msg;

            Type(String msg) {
                this.msg = msg;
            }
        }
    }

    /**
     * Imprints into the model the walkable polygons of nearby geometry that may cross face p. A
     * geometry is added at most once per extraction, tracked in incGeoms, and only when it passes
     * the intersection tests. Geometry rejected here can still be added later from another face.
     */
    private void intersectFaces(MerlinData data, Model model, Face p,
                                Locator<ImportedGeom> locator,
                                Set<ImportedGeom> incGeoms,
                                boolean searchHidden,
                                double maxSlopeRad, int gid, int seenId) throws CancelledException {
        // Tagging p before the search means it is not processed again as a neighbour, even when
        // nothing is found.
        p.addGroup(seenId);

        // bounding box of this face
        locator.reset(p.getBounds());

        // The query box is p's bounding box, with the locator's 1e-6 tolerance.
        data.geomLocation.getLocator().find(locator.test, locator.result, searchHidden);
        if (locator.getResult().isEmpty()) {
            return;
        }

        Point3d[] pverts = getOuterVerts(p);

        // Geometry entirely above or below the face is ignored. The remaining geometry is
        // sorted by footprint area so that the largest objects are added first.
        NavigableMap<Double, Collection<IPolygon>> sortedMap = new TreeMap<>(s_areaComp);

        for (ImportedGeom imp : locator.getResult()) {
            checkCancelled();

            // The picked geometry and geometry already imprinted are skipped, so their faces are
            // not added twice.
            if (incGeoms.contains(imp)) {
                continue;
            }

            // we categorize using just the AABox and not the polys since this is only an initial pass
            AABox bnd = imp.getBounds();

            // A box whose eight corners are all strictly on one side of p's plane cannot touch p.
            // Corners lying on the plane keep the geometry in play.
            PlaneCat cat = categorizePointsForIsect(p.plane, bnd.getVerts());
            if (!cat.equals(PlaneCat.PLANE_ABOVE) && !cat.equals(PlaneCat.PLANE_BELOW)) {
                Collection<IPolygon> faces = getFaces(imp);

                boolean isect = false;
                faces = new ArrayList<>(faces);
                for (Iterator<IPolygon> it = faces.iterator(); it.hasNext(); ) {
                    checkCancelled();

                    IPolygon f = it.next();
                    Plane3d plane = f.getPlane();
                    // Steep polygons are dropped from the list that gets added. Once isect is
                    // true, the remaining polygons are still filtered by slope but are no longer
                    // tested.
                    double m = getSlopeRad(plane.getNormal());
                    if (m < maxSlopeRad || Math.PI - m < maxSlopeRad) {
                        // check the individual polys against the face
                        isect = isect || maybeIntersects(pverts, p.plane, getVerts(f, false), plane);
                    }
                    else {
                        it.remove();
                    }
                }

                // The footprint area is the box's width times its depth; larger footprints are
                // added first when the loop below iterates in descending order.
                if (isect) {
                    double area = bnd.getWidth() * bnd.getDepth();
                    sortedMap.put(area, faces);
                    incGeoms.add(imp);
                }
            }
        }

        for (Collection<IPolygon> faces : sortedMap.descendingMap().values()) {
            for (IPolygon f : faces) {
                checkCancelled();
                addFaceToModel(f, model, gid);
            }
        }
    }

    /**
     * Returns true when neither polygon lies strictly on one side of the other's plane. This can
     * report true for polygons that do not actually touch. An empty pverts array makes
     * categorizePointsForIsect return PLANE_ABOVE, and so false.
     */
    private static boolean maybeIntersects(Point3d[] pverts, Plane3d p, Point3d[] fverts, Plane3d f) {
        // the polygons can only intersect if neither lies entirely on one side of the other's plane
        PlaneCat cat = categorizePointsForIsect(f, pverts);
        if (!cat.equals(PlaneCat.PLANE_ABOVE) && !cat.equals(PlaneCat.PLANE_BELOW)) {
            cat = categorizePointsForIsect(p, fverts);
            if (!cat.equals(PlaneCat.PLANE_ABOVE) && !cat.equals(PlaneCat.PLANE_BELOW)) {
                return true;
            }
        }

        return false;
    }

    static theTimer timer = new theTimer();

    /**
     * Cuts from face p every part covered, within head height, by geometry seen from above. Sloped
     * geometry is projected straight down onto p and subtracted as an area. Vertical geometry only
     * leaves edges tagged edgeGid, which act as walls. p is replaced in the model only when
     * something changed.
     */
    private void subtractObstructions(MerlinData data, Model model, Face p,
                                      Locator<ImportedGeom> locator, Vector3d zVec,
                                      boolean searchHidden, int gid, int edgeGid) throws CancelledException {
        p.addGroup(gid);

        AABox bnd = p.getBounds();

        // The search box runs from p's minimum corner to its maximum corner raised by zVec, for
        // example up 1.8 with the default head height.
        AABox bnd2 = new AABox(bnd.getMin(), Util3D.add(bnd.getMax(), zVec));
        locator.reset(bnd2);

        data.geomLocation.getLocator().find(locator.test, locator.result, searchHidden);
        if (locator.getResult().isEmpty()) {
            return;
        }

        // process the geometry in descending footprint area order
        NavigableMap<Double, Pair<ImportedGeom, AABox>> sorted = new TreeMap<>(s_areaComp);

        for (ImportedGeom imp : locator.getResult()) {
            checkCancelled();

            // Footprint area is the key here as well, so large obstructions are subtracted first
            // and the early exit below triggers sooner.
            AABox bbox = imp.getBounds();
            double width = bbox.getWidth() * bbox.getDepth();
            sorted.put(width, new Pair<>(imp, bbox));
        }
        sorted = sorted.descendingMap();

        // The lower plane is made to face up, so above means toward the head room; the upper plane
        // is the same plane lifted by zVec.
        Plane3d lowerP = p.plane;
        if (lowerP.z < 0.0) {
            lowerP = lowerP.negate();
        }
        Plane3d upperP = lowerP.transformBy(Util.translateMat(zVec.x, zVec.y, zVec.z));

        // The subtraction works on a model holding only p; the model receives the result only when
        // something was removed.
        Model tmpModel = new Model();
        tmpModel.addFace(p);

        // Shear matrix that moves points along z onto the plane of the face
        Plane3d pPlane = p.plane;
        // The third row sets z to -(a*x + b*y + d)/c, which moves each point vertically onto p's
        // plane. This assumes the plane's z component c is not zero.
        double divD = 1.0 / pPlane.z;
        Matrix4d shearMat = new Matrix4d(1.0, 0.0, 0.0, 0.0,
                                         0.0, 1.0, 0.0, 0.0,
                                         -pPlane.x * divD, -pPlane.y * divD, 0.0, -pPlane.w * divD,
                                         0.0, 0.0, 0.0, 1.0);

        boolean containsAny = false;
        AABox bbox2 = new AABox();

        for (Pair<ImportedGeom, AABox> pair : sorted.values()) {
            checkCancelled();

            AABox bbox = pair.v2;
            // Geometry wholly below or on the floor plane, or wholly above or on the head-height
            // plane, cannot obstruct and is skipped before its faces are built.
            PlaneCat pcat = categorizePointsForSubtract(lowerP, bbox.getVerts());
            if (pcat.equals(PlaneCat.PLANE_BELOW) || pcat.equals(PlaneCat.PLANE_ALIGNED)) {
                continue;
            }
            pcat = categorizePointsForSubtract(upperP, bbox.getVerts());
            if (pcat.equals(PlaneCat.PLANE_ABOVE) || pcat.equals(PlaneCat.PLANE_ALIGNED)) {
                continue;
            }

            Collection<IPolygon> faces = getFaces(pair.v1);

            pcat = categorizePointsForSubtract(lowerP, bbox.getVerts());
            PlaneCat pcat2 = categorizePointsForSubtract(upperP, bbox.getVerts());
            // ABOVE the lower plane needs every corner strictly above it, while BELOW the upper
            // plane allows corners on it, so geometry touching the ceiling plane still counts as
            // wholly between.
            if (pcat.equals(PlaneCat.PLANE_ABOVE) && pcat2.equals(PlaneCat.PLANE_BELOW)) {
                // the geometry lies wholly between the planes, so we just have to do a bbox test
                for (IPolygon face : faces) {
                    checkCancelled();

                    face.getBoundingBox(bbox2);
                    if (!bnd2.intersects(bbox2, 1e-6)) {
                        continue;
                    }

                    // Only faces whose box overlaps the head-room box are projected; a change is
                    // recorded only when projectAndSubtract reports one.
                    boolean changed = projectAndSubtract(tmpModel, getVerts(face, false), face.getPlane(),
                            p.plane, shearMat, edgeGid);
                    containsAny = containsAny || changed;

                    // Once p has been removed completely, no further geometry needs testing.
                    if (tmpModel.getFaces().isEmpty()) {
                        break;
                    }
                }
            }
            else {
                // the geometry crosses the lower or the upper plane
                List<IPolygon> in = new ArrayList<>(2);
                List<IPolygon> out = new ArrayList<>(2);

                for (IPolygon face : faces) {
                    checkCancelled();

                    // bbox2 is reused, so it is reset before the polygon's box is written into it.
                    bbox2.reset();
                    face.getBoundingBox(bbox2);
                    if (!bnd2.intersects(bbox2, 1e-6)) {
                        continue;
                    }

                    Point3d[] fverts = getVerts(face, false);

                    // the individual face must be checked too, since it may lie outside the
                    // planes although its geometry does not
                    PlaneCat cat = categorizePointsForSubtract(lowerP, fverts);
                    if (cat.equals(PlaneCat.PLANE_BELOW) || cat.equals(PlaneCat.PLANE_ALIGNED)) {
                        continue;
                    }
                    // A face on or past either plane is skipped even when its geometry's box
                    // crosses that plane.
                    PlaneCat cat2 = categorizePointsForSubtract(upperP, fverts);
                    if (cat2.equals(PlaneCat.PLANE_ABOVE) || cat2.equals(PlaneCat.PLANE_ALIGNED)) {
                        continue;
                    }

                    in.clear();
                    in.add(face);

                    // Clipping against the lower plane keeps the part above it, and in and out
                    // swap so that in always holds the current pieces.
                    if (cat.equals(PlaneCat.PLANE_INTERSECTING)) {
                        out.clear();
                        for (IPolygon f : in) {
                            clipFace(f, lowerP, true, out);
                        }
                        List<IPolygon> tmp = in;
                        in = out;
                        out = tmp;
                    }

                    // Clipping against the upper plane keeps the part below it, so only the slice
                    // inside the head-room band is projected.
                    if (cat2.equals(PlaneCat.PLANE_INTERSECTING)) {
                        out.clear();
                        for (IPolygon f : in) {
                            clipFace(f, upperP, false, out);
                        }
                        List<IPolygon> tmp = in;
                        in = out;
                        out = tmp;
                    }

                    Plane3d fplane = face.getPlane();
                    boolean changed = false;
                    // All clipped pieces use the original face's plane, which tells
                    // projectAndSubtract whether the face is vertical.
                    for (IPolygon poly : in) {
                        changed |= projectAndSubtract(tmpModel, getVerts(poly, false), fplane,
                                p.plane, shearMat, edgeGid);
                    }
                    containsAny = containsAny || changed;

                    if (tmpModel.getFaces().isEmpty()) {
                        break;
                    }
                }
            }

            if (tmpModel.getFaces().isEmpty()) {
                break;
            }
        }

        // With no change, p stays in the model untouched, keeping its groups and edges.
        if (containsAny) {
            model.deleteFace(p, true, true);
            for (Face f : tmpModel.getFaces()) {
                model.addFace(f);
            }
        }

        checkCancelled();
    }

    /**
     * Returns the start vertex of each edge use in the outer loop, in loop order, or an empty
     * array when the face has no outer loop.
     */
    private static Point3d[] getOuterVerts(Face f) {
        FaceLoop loop = f.outerLoop();
        if (loop == null) {
            return new Point3d[0];
        }

        List<Point3d> pts = new ArrayList<>(loop.edges.size());
        for (EdgeUse eu : loop.edges) {
            pts.add(eu.v1().loc);
        }
        return pts.toArray(new Point3d[pts.size()]);
    }

    private static Point3d[] getVerts(IPolygon poly, boolean closed) {
        return PolyUtil.getAllVerts(poly, closed);
    }

    /**
     * Clips polygon f against cPlane and adds the surviving pieces to sink. keepInside true keeps
     * points with plane value at or above zero within 1e-6, and false keeps the rest. Concave or
     * multi-loop polygons are first triangulated and each triangle is clipped on its own.
     */
    private static void clipFace(IPolygon f, Plane3d cPlane, boolean keepInside, Collection<IPolygon> sink) {
        if (!isConvex(f)) {
            for (Triangle t : GeomUtil.convertToTriangles(0.0, f)) {
                clipFace(t, cPlane, keepInside, sink);
            }
        }
        else {
            assert f.getNumLoops() == 1;

            // The loop walks each edge from point i to point i+1, wrapping the last point back to
            // point 0.
            int cnt = f.getNumPoints(0);

            ArrayList<Point3d> p = new ArrayList<>(cnt);
            for (int i = 0; i < cnt; ++i) {
                Point3d ptI = f.getPoint(0, i);
                Point3d ptIPlusOne = f.getPoint(0, (i + 1) % cnt);

                double dot = cPlane.dot(ptI);
                // Points within 1e-6 of the plane count as on the kept side when keepInside is
                // true.
                boolean onMinI = theUtil.ge0(dot, 1e-6);

                dot = cPlane.dot(ptIPlusOne);
                boolean onMinIPlusOne = theUtil.ge0(dot, 1e-6);

                // A kept vertex is emitted before the crossing point of the edge that leaves it,
                // so the output keeps the input winding.
                if (onMinI == keepInside) {
                    p.add(ptI);
                }
                // Example: a triangle with one vertex below the lower plane, clipped with
                // keepInside true, gives two kept vertices and two crossing points, which form a
                // quadrilateral.
                if (onMinI != onMinIPlusOne) {
                    // edge crosses the plane
                    Point3d ip = Inter3D.lineSegPlaneIntersection(ptI, ptIPlusOne, cPlane, 0.0);
                    if (ip != null) {
                        p.add(ip);
                    }
                }
            }

            // A result with fewer than three points has no area and is dropped.
            if (p.size() > 2) {
                sink.add(PolyUtil.newPoly(p.toArray(new Point3d[p.size()])));
            }
        }
    }

    /**
     * Triangles are accepted without the general test, which is what ends the recursion in
     * clipFace.
     */
    private static boolean isConvex(IPolygon poly) {
        if (poly.getNumLoops() > 1) {
            return false;
        }

        Point3d[] verts = PolyUtil.getAllVerts(poly, false);
        return (verts.length == 3) || Util3D.isConvex(1e-6, verts);
    }

    private static enum PlaneCat {
        PLANE_ABOVE, PLANE_BELOW, PLANE_INTERSECTING, PLANE_ALIGNED
    }

    /**
     * Sorts points against a plane, with a tolerance of 1e-6 for points lying on it. PLANE_BELOW
     * also covers points lying on the plane, but not all of them. Example: four corners on the
     * plane and four below give PLANE_BELOW here but PLANE_INTERSECTING from
     * categorizePointsForIsect. An empty array gives PLANE_ABOVE.
     */
    private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... pts) {
        int wholeAbove = 0, wholeBelow = 0, aligned = 0;
        for (Point3d pt : pts) {
            double dot = plane.dot(pt);
            if (theUtil.eq0(dot, 1e-6)) {
                ++aligned;
            }
            else if (dot > 0.0) {
                ++wholeAbove;
            }
            else {
                ++wholeBelow;
            }
        }

        if (wholeAbove == pts.length) {
            return PlaneCat.PLANE_ABOVE;
        }
        else if (aligned == pts.length) {
            return PlaneCat.PLANE_ALIGNED;
        }
        else if (wholeBelow + aligned == pts.length) {
            return PlaneCat.PLANE_BELOW;
        }
        else {
            return PlaneCat.PLANE_INTERSECTING;
        }
    }

    /**
     * Same counting as categorizePointsForSubtract, but ABOVE and BELOW each require every point
     * to be strictly on that side, so any point on the plane makes the result PLANE_INTERSECTING
     * unless all of them lie on it.
     */
    private static PlaneCat categorizePointsForIsect(Plane3d plane, Point3d... pts) {
        int wholeAbove = 0, wholeBelow = 0, wholeAligned = 0;
        for (Point3d pt : pts) {
            double dot = plane.dot(pt);
            if (theUtil.eq0(dot, 1e-6)) {
                ++wholeAligned;
            }
            else if (dot > 0.0) {
                ++wholeAbove;
            }
            else {
                ++wholeBelow;
            }
        }

        if (wholeAbove == pts.length) {
            return PlaneCat.PLANE_ABOVE;
        }
        else if (wholeBelow == pts.length) {
            return PlaneCat.PLANE_BELOW;
        }
        else if (wholeAligned == pts.length) {
            return PlaneCat.PLANE_ALIGNED;
        }
        else {
            return PlaneCat.PLANE_INTERSECTING;
        }
    }

    /**
     * Linear search of arr for val.
     */
    private static boolean contains(int[] arr, int val) {
        for (int i = 0; i < arr.length; ++i) {
            if (arr[i] == val) {
                return true;
            }
        }

        return false;
    }

    /**
     * Projects polygon fverts along z onto plane and subtracts it from model. It returns true when
     * the projection covered more than 1e-6 of area, or, for a vertical polygon, when at least one
     * projected edge landed on a face.
     */
    private static boolean projectAndSubtract(Model model, Point3d[] fverts, Plane3d fplane,
                                              Plane3d plane, Matrix4d shearMat, int edgeGid) {
        List<IParametric3D> curvs = new ArrayList<>();
        // The segments form a closed loop, with the last vertex joined back to the first.
        for (int i = 0; i < fverts.length; ++i) {
            Point3d ptI = fverts[i];
            Point3d ptIPlusOne = fverts[(i + 1) % fverts.length];

            curvs.add(new LineSeg3D(Util3D.xform(shearMat, ptI),
                    Util3D.xform(shearMat, ptIPlusOne)));
        }

        // A polygon whose plane z component is about zero has no projected area, so it goes to the
        // edge branch; that branch is also taken when the face cannot be added.
        if (!theUtil.eq0(fplane.z, 1e-6) &&
                addFaceToModel(model, Integer.MAX_VALUE - 1, plane, curvs)) {
            double area = 0.0;

            // Group Integer.MAX_VALUE - 1 holds only the temporary pieces; they are all deleted,
            // which removes the covered region from the model.
            Model.Group g = model.getGroup(Integer.MAX_VALUE - 1, true, false, false);
            List<Face> f2 = new ArrayList<>(g.faces);
            for (Face f : f2) {
                // A piece tagged with another group as well lies over an existing face, so only
                // those pieces add to the removed area.
                if (f.groups.length > 1) { // face overlaps the existing faces
                    area += f.getArea();
                }
                model.deleteFace(f, true, true);
            }

            // Faces that only touch edges give an area at or below 1e-6 and do not count as a
            // change.
            return theUtil.gt0(area, 1e-6);
        }
        else {
            // the face is vertical, so only its edges are projected onto the model
            Integer gid = Integer.MAX_VALUE - 2;
            addEdgesToModel(model, gid, curvs);

            // keep the added edges that lie on a face and drop the rest
            Model.Group g = model.getGroup(gid, false, true, false);
            boolean foundOne = false;
            // Projected edges that lie on no face fall outside the floor and are removed.
            for (Iterator<Edge> it = g.edges.iterator(); it.hasNext(); ) {
                Edge e = it.next();
                if (e.faces.isEmpty()) {
                    model.deleteEdge(e, true);
                }
                else {
                    // Retagging with edgeGid, Integer.MAX_VALUE from the callers, makes the edge a
                    // wall for findFloor and isBoundaryEdge.
                    e.groups = new int[] { edgeGid };
                    foundOne = true;
                }
            }

            return foundOne;
        }
    }

    /**
     * Adds face f to model under group groupid through merlin.geom.GeomUtil; the boolean result
     * comes from that call.
     */
    private static boolean addFaceToModel(IFace f, Model model, int groupid) {
        return merlin.geom.GeomUtil.addFaceToModel(f, model, groupid);
    }

    private static boolean addFaceToModel(Model model, int groupid, Plane3d p,
                                          Collection<? extends IParametric3D> curvs) {
        return merlin.geom.GeomUtil.addFaceToModel(model, groupid, p, curvs);
    }

    private static void addEdgesToModel(Model model, int groupid, Collection<? extends IParametric3D> curvs) {
        model.addEdges(groupid, curvs);
    }

    /**
     * Snaps the end points of each curve to model vertices within 0.01 in every axis. The cache
     * makes equal end points shared by several curves map to the same vertex.
     */
    private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> curvs, Model model) {
        AABox box = new AABox();
        double tol = 0.01;
        Map<Point3d, Point3d> ptMap = new HashMap<>();
        List<LineSeg3D> segs = new ArrayList<>(curvs.size());
        for (IParametric3D c : curvs) {
            Point3d ptA = getModelPoint(model, c.get(0.0), ptMap, box, tol);
            Point3d ptB = getModelPoint(model, c.get(1.0), ptMap, box, tol);
            segs.add(new LineSeg3D(ptA, ptB));
        }
        return segs;
    }

    // snaps a point to a nearby model vertex, caching the result
    private static Point3d getModelPoint(Model model, Point3d pt, Map<Point3d, Point3d> ptMap, AABox box, double tol) {
        // Point3d.equals compares coordinates exactly, so only identical end points share a cache
        // entry.
        Point3d ret = ptMap.get(pt);
        if (ret == null) {
            box.set(pt.x - tol, pt.y - tol, pt.z - tol, pt.x + tol, pt.y + tol, pt.z + tol);
            List<Vertex> verts = model.findVerts(box);
            if (verts.isEmpty()) {
                ret = pt;
            }
            else {
                // The first vertex found in the box is used, which is not necessarily the nearest.
                ret = verts.get(0).loc;
            }
            ptMap.put(pt, ret);
        }
        return ret;
    }
}
