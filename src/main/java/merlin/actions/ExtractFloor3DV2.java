/*
 * Builds a navigation floor for the scene. Every face of every imported geometry is triangulated
 * and fed to a NavMeshGen, which returns floor geometry limited by a maximum slope and a
 * head-clearance height. That geometry is then added to the scene as one green group called
 * NavMesh, inside a single undo step. findFloor_legacy is a second search path that works on an
 * nmt Model: it starts at the face under the pick point, walks across neighbouring faces that are
 * flat enough, cuts in nearby geometry, and removes any area where an obstruction lies within head
 * height. Group ids tagged onto faces and edges record each face's state during that walk.
 * Progress and cancellation are shared through d_progress, which checkCancelled polls throughout.
 */
package merlin.actions;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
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
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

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
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UVEmpty;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TieBreaker;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class ExtractFloor3DV2 extends AMerlinOp {

    /**
     * Shared by the progress dialog and every long loop; once it is no longer running,
     * checkCancelled throws CancelledException.
     */
    private final TaskProgress d_progress = new TaskProgress();

    private ImportedGeom          d_pickGeom = null;              //what geom was picked
    private Point3d               d_pickLoc  = null;              //what location was picked
    /**
     * Limit in radians on the angle between a face's normal and the +z axis; run passes the
     * constructor value to the search.
     */
    private double                d_maxSlopeRad = 1.4835298641951802; //max slope of extracted region
    /**
     * When false, findFloor_legacy lowers the limit by 1e-6, so faces within that margin below the
     * limit also fail the strict < slope tests.
     */
    private boolean               d_slopeInclusive = false;     //should the max slope be included or excluded
    private boolean               d_searchHidden = true;          //should hidden geoms be navigated
    /**
     * Vertical distance that must be free of geometry above a floor face.
     */
    private double                d_headHeight = 1.8;             //minimum head clearance height
    /**
     * Read only by closeGaps, where it is passed to CloseGapsAction.closeGaps as the gap size.
     */
    private double                d_closeGapSize = 0;

    /**
     * slopeInclusive and searchHidden are not parameters, so they keep their field defaults (false
     * and true).
     */
    public ExtractFloor3DV2(ImportedGeom pickGeom, Point3d pickLoc, double maxSlopeRad, double headHeight, double closeGapSize) {
        super();
        this.d_pickGeom = pickGeom;
        this.d_pickLoc = pickLoc;
        this.d_maxSlopeRad = maxSlopeRad;
        this.d_headHeight = headHeight;
        this.d_closeGapSize = closeGapSize;
    }

    protected TaskProgress getProgress() {
        return d_progress;
    }

    protected void checkCancelled() throws CancelledException {
        // Called between units of work so that a stop on d_progress unwinds the whole search with
        // the shared CancelledException instance.
        if (!d_progress.isRunning())
            throw CancelledException.INSTANCE;
    }

    @Override
    public void run(MerlinApp app, MerlinData data) {
        // With no pick, nothing is shown and the scene is left untouched.
        if (d_pickGeom == null || d_pickLoc == null)
            return;

        final theTimer timer = new theTimer();

        d_progress.reset();
        guiProgressMonitor gui = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Extracting 3D Floor"), true, d_progress);
        gui.begin();
        // A cancellation is caught and produces no message; because extractFloor only writes after
        // the search has finished, nothing is added to the scene in that case.
        try {
            extractFloor(app, data, d_pickGeom, d_pickLoc);
        } catch (ExtractException ex) {
            // The progress window is closed before the modal error dialog blocks; the finally
            // block then calls end a second time.
            gui.end();
            JOptionPane.showMessageDialog(app.getActiveFrame(), ex.getLocalizedMessage(), Intl.intl("Error Extracting Floor"), JOptionPane.ERROR_MESSAGE);
        } catch (CancelledException ex) {
        } finally {
            gui.end();
        }
        System.out.println("Elapsed: "+timer.curr());
        System.out.println("Test time: "+time);
    }

    /**
     * The search runs entirely under the read lock, and that lock is released before the write
     * lock is taken, so the scene is only read while the search is running. Each returned IGeom
     * becomes its own ImportedGeom named NavMesh. All of them share one UniformProps and sit in
     * one new group, so the whole result is a single undoable insertion.
     */
    public void extractFloor(MerlinApp app, MerlinData data, ImportedGeom pickGeom, Point3d pickLoc) throws ExtractException, CancelledException {
        List<IGeom> bounds;

        data.beginRead();
        try {
            bounds = findFloor(data, d_maxSlopeRad, d_slopeInclusive, d_headHeight, d_searchHidden, pickGeom,pickLoc);
        } finally {
            data.endRead();
        }
        
        data.beginWrite();
        try {
           Undo.begin(Intl.intl("Extract Floor"));
           {
               String name = "NavMesh";
               IPrimProps.Face face = new IPrimProps.Face(Color.GREEN, null, 0);
               UniformProps props = new UniformProps(face);
               Composite group = data.sceneGeom.newGroup(name);
               for (IGeom geom : bounds) {
                   group.add(new ImportedGeom(name, geom, UVEmpty.OBJ, props));
               }
               
               // The undo entry is recorded against the group before the group is attached to
               // sceneGeom.
               Undo.insertUndoEntry_delete(data, data.sceneGeom, group);
               data.sceneGeom.add(group);
           }
           Undo.end(data); 
        } finally {
           data.endWrite();
        } 
    }

    /**
     * Runs CloseGapsAction.closeGaps on the model. If that returns the same model object, or if no
     * face of the new model lies at pickLoc, the input is returned unchanged. Otherwise a flood
     * fill starts from the picked face and crosses every edge not tagged with group 1. It returns
     * a new model holding only the faces that can be reached this way, and those faces carry no
     * group tags.
     */
    private Model closeGaps(Model in, Point3d pickLoc) {
        Model out = CloseGapsAction.closeGaps(in, d_closeGapSize);
        if (out == in)
            return in;

        Face pickFace = out.findFace(pickLoc);
        if (pickFace == null)
            return in;

        Set<Face> keep = new LinkedIdentityHashSet<Face>();
        {//find connected non-boundary faces
            // Depth-first flood fill; keep serves both as the visited set and as the result, in
            // visiting order.
            Deque<Face> stack = new ArrayDeque<Face>();
            stack.push(pickFace);
            keep.add(pickFace);
            while (!stack.isEmpty()) {
                Face f = stack.pop();
                for (FaceLoop l : f.edgeLoops)
                    for (EdgeUse eu : l.edges) {
                        // Edges tagged with group 1 act as walls, so faces that can only be
                        // reached through them are dropped.
                        if (eu.edge.partOfGroup(1))
                            continue;

                        for (Face f2 : eu.edge.faces)
                            if (keep.add(f2)) {
                                stack.push(f2);
                            }
                    }
            }
        }

        Model model = new Model();
        for (Face f : keep) {
            // The empty group array copies each face without any group membership.
            model.addFace(f, new int[0]);
        }
        return model;
    }

    /**
     * An edge tagged with Integer.MAX_VALUE (the tag projectAndSubtract gives to projected
     * obstruction edges) counts as a boundary as soon as any face uses it. An untagged edge counts
     * only when exactly one face uses it. For example, an untagged edge shared by two faces is
     * interior, but the same edge with the tag is a boundary.
     */
    private static boolean isBoundaryEdge(Edge e) {
        return ((e.partOfGroup(Integer.MAX_VALUE) && !e.faces.isEmpty()) ||
                (!e.partOfGroup(Integer.MAX_VALUE) && e.faces.size() == 1));
    }

    private static Collection<Edge> getBoundaryEdges(Model in) {
        List<Edge> list = new ArrayList<Edge>();
        for (Edge e : in.getEdges())
            if (isBoundaryEdge(e))
                list.add(e);
        return list;
    }

    /**
     * Polygons are passed through unchanged, and any other face type is split into triangles with
     * a 0.1 tolerance. The list order defines the faceix used by GeomFace.
     */
    private static Collection<IPolygon> getFaces(ImportedGeom g) {
        List<IFace> tmp = GeomUtil.explode(g.getGeom(), IFace.class);
        List<IPolygon> faces = new ArrayList<IPolygon>(tmp.size());
        for (IFace f : tmp)
            if (f instanceof IPolygon)
                faces.add((IPolygon)f);
            else
                faces.addAll(GeomUtil.convertToTriangles(0.1, f));
        return faces;
    }

    /**
     * Gives each geom an integer id equal to its position in iteration order, then adds every face
     * to one shared Model tagged with its geom's id. The returned FaceExtraction maps a geom back
     * to its group through that id. Progress runs from 1 to the total face count, then switches to
     * indeterminate.
     */
    private FaceExtraction extractFaces(MerlinApp app, MerlinData data, Map<ImportedGeom,Collection<IFace>> allowed) throws CancelledException {
        final long startTime = System.nanoTime();
        
        List<Collection<IFace>> ids = new ArrayList<Collection<IFace>>();
        // Keyed by object identity, in insertion order, so the ids follow the iteration order of
        // allowed.
        Map<ImportedGeom, Integer> id_map = new LinkedIdentityHashMap<ImportedGeom, Integer>();

        int totFaces = 0;

        for (Map.Entry<ImportedGeom,Collection<IFace>> e : allowed.entrySet()) {
            ImportedGeom g = e.getKey();
            Collection<IFace> faces = e.getValue();
            
            totFaces += faces.size();
            
            int id = ids.size();
            ids.add(faces);
            id_map.put(g, id);
        }
        
        getProgress().setMax(totFaces);
        getProgress().setProgress(0);
        
        Model model = new Model();
        // Starts at 1 so that the last face sets progress exactly to totFaces.
        int faceNum = 1;
        for (int i = 0; i < ids.size(); i++) {
            for (IFace f : ids.get(i)) {
                checkCancelled();
                getProgress().setProgress(faceNum++);
                addFaceToModel(f, model, i);
            }
        }
        checkCancelled();
        
        getProgress().setIndeterminate(true);
                
        final long endTime = System.nanoTime();
        System.out.printf("Face extraction took %g seconds.%n", (endTime-startTime)*1e-9);
        System.out.println("added "+totFaces+" faces");
        System.out.println("resulted in "+model.getFaces().size()+" faces");
        
        return new FaceExtraction(id_map, model);
    }

    /**
     * Collects the faces whose bounds contain pickLoc (a zero-size box) and keeps only those in
     * idForGroup. Among faces whose plane passes through pickLoc, as judged by Model.compare, it
     * returns the one with the smallest distance whose projection is not outside the face. It
     * returns null when there is none.
     */
    private static Face findPickFace(Model model, int idForGroup, Point3d pickLoc) {
        AABox bounds = new AABox(pickLoc);
        List<Face> nearby = model.findFaces(bounds);

        double minDistanceSquared = Double.MAX_VALUE;
        Face minFace = null;
        for (Face f : nearby) {
            if (!f.partOfGroup(idForGroup))
                continue;

            Point3d proj = f.plane.projectOntoPlane(pickLoc);
            // The projection must coincide with pickLoc, so only faces lying in the pick point's
            // plane remain as candidates.
            if (!Model.compare(pickLoc, proj))
                continue;

            double distSq = pickLoc.distanceSquared(proj);
            if (distSq < minDistanceSquared && !model.testPointOnFace(f, proj).outside) {
                minDistanceSquared = distSq;
                minFace = f;
            }
        }
        return minFace;
    }

    /**
     * Returns the first polygon of g whose plane lies within 1e-6 of pickLoc (1e-12 squared
     * distance) and whose classify, with a 1e-6 tolerance, reports the projected point as
     * positive. The index counts polygons in getFaces order, and GeomFace equality depends on it.
     */
    private static GeomFace findPickFace(ImportedGeom g, Point3d pickLoc) {
        int index = 0;
        for (IPolygon f : getFaces(g)) {
            Point3d proj = f.getPlane().projectOntoPlane(pickLoc);
            if (proj.distanceSquared(pickLoc) < 1e-12 && f.classify(proj, 1e-6).positive) {
                return new GeomFace(g, f, index);
            }
            index++;
        }
        return null;
    }

    /**
     * Gathers the faces across every edge of f's loops. It skips edges tagged boundaryEdgesIndex
     * and faces already tagged visitedIndex. The linked identity set removes duplicates but keeps
     * discovery order.
     */
    private static Set<Face> getNeighborFaces(Face f, int visitedIndex, int boundaryEdgesIndex) {
        Set<Face> faces = new LinkedIdentityHashSet<Face>();
        for (FaceLoop l : f.edgeLoops)
            for (EdgeUse eu : l.edges) {
                if (eu.edge.partOfGroup(boundaryEdgesIndex))
                    continue;
                
                for (Face f2 : eu.edge.faces)
                    if (!f2.partOfGroup(visitedIndex))
                        faces.add(f2);
            }

        return faces;
    }

    /**
     * Intersection and subtraction can delete or replace the face being walked. If fu.face is no
     * longer in the model, or has lost group id, the first face still carrying id is used instead,
     * with the same side kept. When the group is empty, the walk step is abandoned.
     */
    private static FaceUse refindFace(Model model, FaceUse fu, int id) {
        if (!model.getFaces().contains(fu.face) || !fu.face.partOfGroup(id)) {
            Model.Group g = model.getGroup(id, true, false, false);
            if (g.faces.isEmpty()) {
                System.err.println("[239fd] Lost face during floor extraction.");
                return null;
            } else
                fu = new FaceUse(g.faces.iterator().next(), fu.positive);
        }
        return fu;
    }

    /**
     * The plane normal stands for the positive side; for the negative side the returned vector is
     * negated.
     */
    private static Vector3d getNormal(IPlanarFace f, boolean positive) {
        Vector3d n = f.getPlane().getNormal();
        if (!positive)
            n.negate();
        return n;
    }
    private static double getFaceSlopeRad(IPlanarFace f, boolean positive) {
        Vector3d n = getNormal(f, positive);
        return getSlopeRad(n);
    }

    /**
     * Formats the task label once, then uses it both for the console and as the progress message.
     * It restarts the timer and the progress count, with total as the new maximum.
     */
    private void beginTask(theTimer timer, int total, String format, Object... objs) {
        String task = String.format(format, objs);
        System.out.print(task+"...");
        System.out.flush();
        timer.reset();
        d_progress.setMessage(task);
        d_progress.reset(total);
    }

    /**
     * Every progress update is also a cancellation point.
     */
    private void setTaskProgress(int cur) throws CancelledException {
        d_progress.setProgress(cur);
        checkCancelled();
    }

    private void endTask(theTimer timer) {
        System.out.printf("done (%g s)%n", timer.curr());
        System.out.flush();
    }
    
    /**
     * Gathers every face of every ImportedGeom in the scene as triangles, then lets NavMeshGen
     * build the floor using the slope limit, inclusivity flag and head height. Only data and those
     * three values affect the result.
     */
    private List<IGeom> findFloor(MerlinData data, double maxSlopeRad, boolean slopeInclusive, double headHeight, boolean searchHidden, ImportedGeom pickGeom, Point3d pickLoc) throws CancelledException {
        theTimer timer = new theTimer();
        NavMeshGen gen = new NavMeshGen();
        
        //gather triangles from model
        beginTask(timer, data.sceneGeom.getDeepMembers(ImportedGeom.class).size(), "Gathering tris");
        // Progress here counts geoms, not triangles.
        int numTris = 0, progIdx = 0;
        for (ImportedGeom g : data.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            setTaskProgress(progIdx++);
            for (IFace f : GeomUtil.explode(g.getGeom(), IFace.class)) {    
                Mesh m = f.triangulate(0.1);
                // indices holds three entries per triangle and the body advances i three times, so
                // indices of length 6 give triangles (0,1,2) and (3,4,5).
                for (int i = 0; i < m.indices.length; ) {
                    gen.addTri(m.vertices[m.indices[i++]], m.vertices[m.indices[i++]], m.vertices[m.indices[i++]]);
                }

                numTris += m.indices.length/3;
            }
        }
        endTask(timer);
        System.out.printf("Found %d tris%n", numTris);
        
        //extract
        beginTask(timer, 1, "Extracting");
        // Progress is handed to the generator, which may drive it and stop on cancellation.
        NavMeshGen.Result result = gen.buildNavMesh(d_progress, maxSlopeRad, slopeInclusive, headHeight);
        endTask(timer);
        
        return result.result;
    }
 
    private Model findFloor_legacy(MerlinData data, double maxSlopeRad, boolean slopeInclusive, double headHeight, boolean searchHidden, ImportedGeom pickGeom, Point3d pickLoc) throws ExtractException, CancelledException {
        // Walks the nmt Model outward from the picked face. Each face taken from the stack is
        // first intersected with nearby geometry together with its neighbours. Head clearance is
        // then cut from it and its neighbours. Finally, neighbours across unblocked edges are
        // pushed if their slope is below the limit. Faces never marked as used are deleted at the
        // end.
        if (!slopeInclusive)
            maxSlopeRad -= 1e-6;

        GeomFace pickFace = findPickFace(pickGeom, pickLoc);
        if (pickFace == null)
            throw new ExtractException(ExtractException.Type.FAILED);

        // The angle from +z and π minus that angle (the angle from −z) are both checked, so a face
        // counts as walkable from either side. With a limit of 0.5, a normal pointing straight
        // down (slope π) passes, because π−π is 0.
        double selectionSlope = getSlopeRad(pickFace.face.getNormal());
        if (selectionSlope >= maxSlopeRad && Math.PI-selectionSlope >= maxSlopeRad)
            throw new ExtractException(ExtractException.Type.INVALIDSLOPE);

        // Clearance is purely vertical along +z.
        final Vector3d HEADROOM_VEC = new Vector3d(0, 0, headHeight);

        // Geoms whose option 1 is set are left out of every locator query.
        Locator<ImportedGeom> locator = new Locator<ImportedGeom>(ImportedGeom.class, new Predicate<ImportedGeom>() {
            @Override
            public boolean test(ImportedGeom val) {
                return !val.getOptions(1);
            }
            
        });

        // Ids 0 to 5 are fixed flags; each face popped from the stack gets its own id, starting at
        // 6.
        int groupIndex = 0;
        final int FACES_1_INDEX = groupIndex++; //faces that have been extracted for the first time
        final int FACES_ALL_INDEX = groupIndex++; //faces that have been extracted intersected with others
        final int FACES_HEAD_INDEX = groupIndex++; //faces that have been extracted with the head-room backup shift applied (intersected)
        final int FACES_VISITED_INDEX = groupIndex++; //faces that are currently queued
        final int FACES_USED_INDEX = groupIndex++; //faces that pass through all tests (floor) including slope (and other properties where applicable)
        final int FACE_PICKED_INDEX = groupIndex++; //faces of the initially picked geom
        final int FIRST_CONNECTED_GROUP = groupIndex; //connected with pickLoc

        Model model = new Model();

        //the picked geom is excluded from further intersection
        Set<ImportedGeom> excluded = new IdentityHashSet<ImportedGeom>();
        // The picked geom's faces seed the model and are put in excluded, so intersectFaces never
        // adds them a second time.
        for (IPolygon p : getFaces(pickGeom)) {
            addFaceToModel(p, model, FACE_PICKED_INDEX);
        }
        excluded.add(pickGeom);

        Face startFace = findPickFace(model, FACE_PICKED_INDEX, pickLoc);
        if (startFace == null)
            throw new ExtractException(ExtractException.Type.FAILED);

        // FACES_1_INDEX fills intersectFaces' faces_all_index parameter, which tags the faces it
        // adds. FACES_ALL_INDEX fills faces_visited_index, which tags the face that was searched.
        intersectFaces(data, model, startFace, locator, excluded, searchHidden, maxSlopeRad, FACES_1_INDEX, FACES_ALL_INDEX);

        // Adding intersecting faces can split the start face, so it is looked up again at the pick
        // point.
        startFace = findPickFace(model, FACE_PICKED_INDEX, pickLoc);
        if (startFace == null)
            throw new ExtractException(ExtractException.Type.FAILED);

        // Integer.MAX_VALUE is the group given to projected obstruction edges; the walk later
        // refuses to cross such edges.
        subtractObstructions(data, model, startFace, locator, HEADROOM_VEC, searchHidden, FACES_HEAD_INDEX, Integer.MAX_VALUE);

        startFace = findPickFace(model, FACE_PICKED_INDEX, pickLoc);
        // If no face remains at the pick point, the clearance cut removed it.
        if (startFace == null)
            throw new ExtractException(ExtractException.Type.NOT_ENOUGH_HEAD_ROOM);

        // The start face is walked on whichever side is flat enough, with the positive side tried
        // first.
        Stack<FaceUse> stack = new Stack<FaceUse>();
        double start_slope_pos = getFaceSlopeRad(startFace, true);
        if (start_slope_pos < maxSlopeRad) {
            stack.push(new FaceUse(startFace, true));
        } else if (Math.PI - start_slope_pos < maxSlopeRad) {
            stack.push(new FaceUse(startFace, false));
        } else {
            throw new ExtractException(ExtractException.Type.INVALIDSLOPE);
        }
        startFace.addGroup(FACES_VISITED_INDEX);
        
        // Each popped face gets a fresh group id, so that refindFace can recover it, or a
        // replacement carrying that id, after later edits.
        int group_con = FIRST_CONNECTED_GROUP;
        faces:
        while (!stack.isEmpty()) {
            checkCancelled();

            FaceUse fu = stack.pop();
            fu.face.addGroup(FACES_USED_INDEX);

            int curGroup = group_con++;
            fu.face.addGroup(curGroup);//connected according to pos/neg faces

            //intersect this face with all others, we will make sure we hit every face
            {
                // These are neighbours not yet searched by intersectFaces, because that method
                // tags the searched face with FACES_ALL_INDEX.
                Set<Face> faces = getNeighborFaces(fu.face, FACES_ALL_INDEX, Integer.MAX_VALUE);
                for (Face f : faces) {
                    intersectFaces(data, model, f, locator, excluded, searchHidden, maxSlopeRad, FACES_1_INDEX, FACES_ALL_INDEX);
                    checkCancelled();
                }
                fu = refindFace(model, fu, curGroup);
                if (fu == null)
                    continue faces;
            }

            //apply head clearance to this face and all adjacent faces (depending on orientation)
            {
                // Neighbours that have not had clearance applied yet; subtractObstructions tags
                // each one with FACES_HEAD_INDEX.
                Set<Face> faces = getNeighborFaces(fu.face, FACES_HEAD_INDEX, Integer.MAX_VALUE);
                for (Face f : faces) {
                    subtractObstructions(data, model, f, locator, HEADROOM_VEC, searchHidden, FACES_HEAD_INDEX, Integer.MAX_VALUE);
                    checkCancelled();
                }
                fu = refindFace(model, fu, curGroup);
                if (fu == null)
                    continue faces;
            }

            for (FaceLoop l : fu.face.edgeLoops)
                for (EdgeUse eu : l.edges) {
                    // Projected obstruction edges block the walk.
                    if (eu.edge.partOfGroup(Integer.MAX_VALUE))
                        continue;

                    FaceUse f = getAdjacentFace(fu, eu);
                    if (f == null)
                        continue;
                    if (f.face.partOfGroup(FACES_VISITED_INDEX))
                        continue;

                    // A face is marked visited even when it is too steep, so it is never tested
                    // again from another edge.
                    f.face.addGroup(FACES_VISITED_INDEX);
                    double slope = getFaceSlopeRad(f.face, f.positive);
                    if (slope < maxSlopeRad) {
                        stack.push(f);
                    }
                }
        }

        // Iterates over a copy because deleteFace changes the model's face collection.
        for (Face f : new ArrayList<Face>(model.getFaces()))
            if (!f.partOfGroup(FACES_USED_INDEX))
                model.deleteFace(f, true, true);

        return model;
    }

    /**
     * Chooses which face the walk moves onto across an edge when several faces share it. Every use
     * of the edge, except the active use, is given a side consistent with the active side. The one
     * whose normal has the smallest Util3D.angle from the active normal, measured about the edge
     * tangent, is kept. It returns null when the edge has no other use.
     */
    private static FaceUse getAdjacentFace(FaceUse active, EdgeUse edge) {
        Vector3d n = getNormal(active.face, active.positive);
        Vector3d tan = active.localEu(edge).getTangent(0.5);

        FaceUse rhFace = null;
        double min_angle = Double.MAX_VALUE;
        for (Face f : edge.edge.faces) {
            List<EdgeUse> eus = getEdgeUses(f, edge.edge);
            assert !eus.isEmpty();

            // Skipping by face plus orientation lets a face that uses the same edge twice still
            // count as its own neighbour.
            for (EdgeUse eu : eus) {
                if (f == active.face && eu.orient == edge.orient)
                    continue;//this edge

                // A use running in the same direction as the active one belongs to a face wound
                // the other way, so its opposite side continues the surface. For example, in an
                // ordinary two-face manifold the orientations differ and the side is kept.
                boolean pos = edge.orient == eu.orient
                        ? !active.positive
                        : active.positive;

                double a = Util3D.angle(n, getNormal(f, pos), tan);

                if (a < min_angle) {
                    min_angle = a;
                    rhFace = new FaceUse(f, pos);
                }
            }
        }
        return rhFace;
    }

    /**
     * Returns a list because a single face can use the same edge more than once.
     */
    private static List<EdgeUse> getEdgeUses(Face face, Edge edge) {
        List<EdgeUse> res = new ArrayList<EdgeUse>(2);
        for (FaceLoop l : face.edgeLoops)
            for (EdgeUse eu : l.edges)
                if (eu.edge == edge)
                    res.add(eu);
        return res;
    }
    
    private static Vector3d getNormal(Face f, boolean positive) {
        Vector3d n = f.plane.getNormal();
        if (!positive)
            n.negate();
        return n;
    }

    private static double getFaceSlopeRad(Face f, boolean positive) {
        Vector3d n = getNormal(f, positive);
        return getSlopeRad(n);
    }

    /**
     * Angle between n and +z in radians, from 0 to π; the length of n does not matter. (0,0,1)
     * gives π/2−atan2(1,0), which is 0. (1,0,0) gives π/2. (0,0,−1) gives π.
     */
    private static double getSlopeRad(Vector3d n) {
        return Math.PI / 2 - Math.atan2(n.z, Math.sqrt(n.x * n.x + n.y * n.y));
    }   

    /**
     * Identifies a polygon by its geom's identity and its index in getFaces; face itself plays no
     * part in equals or hashCode.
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
        public boolean equals(Object o) {
            if (!(o instanceof GeomFace))
                return false;

            GeomFace gf = (GeomFace)o;
            return (this.geom == gf.geom && this.faceix == gf.faceix);
        }
    }

    /**
     * A face together with the side the walk stands on.
     */
    private static class FaceUse {
        public final Face face;
        public final boolean positive;

        public FaceUse(Face face, boolean positive) {
            this.face = face;
            this.positive = positive;
        }

        /**
         * On the negative side, the edge use is replaced by one with reversed orientation, so
         * tangents follow that side's winding.
         */
        public EdgeUse localEu(EdgeUse edge) {
            return (!positive)
                    ? new EdgeUse(edge.edge, !edge.orient)
                    : edge;
        }
    }

    /**
     * Pairs a Model with the map from each geom to its group id. getGroup returns null for a geom
     * that was never added.
     */
    private static class FaceExtraction {
        private final Map<ImportedGeom, Integer> geomGroupIds;
        private final Model model;

        public FaceExtraction(Map<ImportedGeom, Integer> geomGroupIds, Model model) {
            this.geomGroupIds = geomGroupIds;
            this.model = model;
        }

        public Model.Group getGroup(ImportedGeom geom) {
            Integer id = geomGroupIds.get(geom);
            if (id == null)
                return null;

            return model.getGroup(id);
        }
    }

    /**
     * The exception's message is the localized text of its Type.
     */
    private static class ExtractException extends Exception {
        public static enum Type {
            INVALIDSLOPE(Intl.intl("The slope of the chosen face exceeds the maximum allowable slope.")),
            NOT_ENOUGH_HEAD_ROOM(Intl.intl("There is insufficient head room at the chosen location.")),
            FAILED(Intl.intl("A room cannot be extracted from the chosen location."));

            public final String msg;

            private Type(String msg) {
                this.msg = msg;
            }

        }

        public final Type type;

        public ExtractException(Type type) {
            super(type.msg);
            this.type = type;
        }
    }

    /**
     * Tags x as searched and finds geoms whose bounds meet x's bounds. Ignored geoms are skipped,
     * as are geoms whose box lies wholly on one side of x's plane. Each remaining geom's faces are
     * filtered by slope. If any kept face may cross x, the whole filtered set is queued by
     * footprint area and the geom is added to ignoredGeoms, so later calls skip it. Queued faces
     * are added largest footprint first, tagged faces_all_index.
     */
    private void intersectFaces(MerlinData data, Model model, Face x, Locator<ImportedGeom> locator, Set<ImportedGeom> ignoredGeoms, boolean visibleOnly, double maxSlopeRad, int faces_all_index, int faces_visited_index) throws CancelledException {
        x.addGroup(faces_visited_index);

        // reset replaces the box test and clears the previous query's results.
        locator.reset(x.getBounds());
        data.geomLocation.getLocator().find(locator.test, locator.result, visibleOnly);
        if (locator.getResult().isEmpty())
            return;

        // Empty when x has no outer loop. An empty array is categorised as PLANE_ABOVE, so
        // maybeIntersects then reports false.
        Point3d[] outerLoop = getOuterVerts(x);

        NavigableMap<Double, Collection<IPolygon>> elems = new TreeMap<Double, Collection<IPolygon>>(s_areaComp);
        for (ImportedGeom lg : locator.getResult()) {
            checkCancelled();

            if (ignoredGeoms.contains(lg))
                continue;

            AABox bb = lg.getBounds();
            Point3d[] bb_verts = bb.getVerts();
            PlaneCat cat = categorizePointsForIsect(x.plane, bb_verts);

            if (cat.equals(PlaneCat.PLANE_ABOVE) || cat.equals(PlaneCat.PLANE_BELOW))
                continue;

            Collection<IPolygon> polys = getFaces(lg);

            boolean intersects = false;
            List<IPolygon> tmp = new ArrayList<IPolygon>(polys.size());
            for (IPolygon f : polys) {
                checkCancelled();
                
                Plane3d plane = f.getPlane();
                double slopeRad = getSlopeRad(plane.getNormal());
                // The same two-sided slope rule as the pick face, so faces that are too steep
                // never enter the model.
                if (slopeRad >= maxSlopeRad && Math.PI-slopeRad >= maxSlopeRad)
                    continue;

                tmp.add(f);

                // Once a crossing is found, later faces skip the test but are still collected in
                // tmp.
                intersects |= !intersects && maybeIntersects(outerLoop, x.plane, getVerts(f, false), plane);
            }
            if (!intersects)
                continue;

            // s_areaComp orders keys by area; descendingMap below visits larger footprints first.
            elems.put(bb.getWidth()*bb.getDepth(), tmp);
            // This mutates the caller's set, so excluded grows across the whole walk.
            ignoredGeoms.add(lg);
        }

        for (Collection<IPolygon> faces : elems.descendingMap().values())
            for (IPolygon f : faces) {
                checkCancelled();
                addFaceToModel(f, model, faces_all_index);
            }
    }

    /**
     * Takes the first vertex of each edge use in the outer loop, in loop order.
     */
    private static Point3d[] getOuterVerts(Face f) {
        FaceLoop loop = f.outerLoop();
        if (loop == null)
            return new Point3d[0];
        List<Point3d> verts = new ArrayList<Point3d>(loop.edges.size());
        for (EdgeUse eu : loop.edges) {
            verts.add(eu.v1().loc);
        }
        return verts.toArray(new Point3d[verts.size()]);
    }

    /**
     * Conservative test: returns false only when one polygon lies strictly on one side of the
     * other's plane. Touching or coplanar pairs return true.
     */
    private static boolean maybeIntersects(Point3d[] aVerts, Plane3d aPlane, Point3d[] bVerts, Plane3d bPlane) {
        PlaneCat cat = categorizePointsForIsect(bPlane, aVerts);
        if (cat.equals(PlaneCat.PLANE_ABOVE) || cat.equals(PlaneCat.PLANE_BELOW))
            return false;

        cat = categorizePointsForIsect(aPlane, bVerts);
        if (cat.equals(PlaneCat.PLANE_ABOVE) || cat.equals(PlaneCat.PLANE_BELOW))
            return false;

        return true;
    }

    /**
     * Removes from face x every area that has geometry within the headroom above it. The query box
     * is x's bounds stretched upward by headroom, and hits are visited largest footprint first. A
     * copy of x in faceSubtracted holds the area still open. Each obstruction polygon inside the
     * slab between the floor plane and the raised plane is dropped vertically onto x's plane and
     * cut from that copy. x is replaced by what is left only if something changed.
     */
    private void subtractObstructions(MerlinData data, Model model, Face x, Locator<ImportedGeom> locator, Vector3d headroom, boolean visibleOnly, int face_headroom_index, int excludeGroup) throws CancelledException {
        x.addGroup(face_headroom_index);

        // x is tagged before the query, so callers see it as processed even when nothing is found.
        AABox bb = x.getBounds();

        AABox expandBox;
        {
            //expand the face bounds upward by the headroom
            expandBox = new AABox(bb.getMin(), Util3D.add(bb.getMax(), headroom));
        }

        // Only the box's max corner moves, by headroom, so the search reaches up to head height
        // above the face.
        locator.reset(expandBox);
        data.geomLocation.getLocator().find(locator.test, locator.result, visibleOnly);
        if (locator.getResult().isEmpty())
            return;

        NavigableMap<Double, Pair<ImportedGeom, AABox>> navMap = new TreeMap<Double, Pair<ImportedGeom, AABox>>(s_areaComp);
        for (ImportedGeom lg : locator.getResult()) {
            checkCancelled();

            AABox lgBox = lg.getBounds();
            navMap.put(lgBox.getWidth()*lgBox.getDepth(), new Pair<ImportedGeom, AABox>(lg, lgBox));
        }
        navMap = navMap.descendingMap();

        // Oriented so the normal's z is not negative, which makes "above" mean higher in z.
        final Plane3d posFacePlane = (x.plane.z < 0)
                ? x.plane.negate()
                : x.plane;
                
        // The upper limit of the clearance slab: the floor plane shifted by the headroom vector.
        final Plane3d negFacePlane = posFacePlane.transformBy(Util.translateMat(headroom.x, headroom.y, headroom.z));

        Model faceSubtracted = new Model();//this represents the open space that we need to still remove
        faceSubtracted.addFace(x, new int[0]);
        boolean changed = false;

        Plane3d faceSubtractedPlane = x.plane;
        double denom = 1/faceSubtractedPlane.z;//expanding plane equation for z projections.
        // For a plane a·x+b·y+c·z+w=0, this maps (x,y,z) to (x, y, −(a·x+b·y+w)/c), the point on
        // the plane straight below or above. For the plane z−2=0, every point goes to z=2.
        Matrix4d proj = new Matrix4d(
                1, 0, 0, 0,
                0, 1, 0, 0,
                -faceSubtractedPlane.x*denom, -faceSubtractedPlane.y*denom, 0, -faceSubtractedPlane.w*denom,
                0, 0, 0, 1
        );

        AABox cmpExtract = new AABox();
        for (Pair<ImportedGeom, AABox> p : navMap.values()) {
            checkCancelled();
            
            Point3d[] bb_verts = p.v2.getVerts();
            // Boxes lying wholly at or below the floor plane cannot obstruct anything.
            PlaneCat cat_pos = categorizePointsForSubtract(posFacePlane, bb_verts);
            if (cat_pos.equals(PlaneCat.PLANE_BELOW) || cat_pos.equals(PlaneCat.PLANE_ALIGNED)) {
                continue;//doesn't matter what negative planes do, as we can have no obstructions
            }

            // Boxes lying wholly at or above the raised plane are clear of the head space.
            PlaneCat cat_neg = categorizePointsForSubtract(negFacePlane, bb_verts);
            if (cat_neg.equals(PlaneCat.PLANE_ABOVE) || cat_neg.equals(PlaneCat.PLANE_ALIGNED)) {
                continue;//nothing can intersect with negative face if shifted region is not intersecting with it
            }

            Collection<IPolygon> geomFaces = getFaces(p.v1);//polys; tris for non-polys

            // The box lies strictly inside the slab, so every polygon can be projected without
            // clipping.
            if (cat_pos.equals(PlaneCat.PLANE_ABOVE) && cat_neg.equals(PlaneCat.PLANE_BELOW)) {
                for (IPolygon lf : geomFaces) {
                    checkCancelled();
                    
                    lf.getBoundingBox(cmpExtract);
                    if (!expandBox.intersects(cmpExtract, 1e-6))
                        continue;

                    Point3d[] verts = getVerts(lf, false);

                    changed |= projectAndSubtract(faceSubtracted, verts, lf.getPlane(), x.plane, proj, excludeGroup);

                    if (faceSubtracted.getFaces().isEmpty())//nothing left to subtract
                        break;
                }
            } else {//projection crosses plane; slower method
                // The box crosses a slab plane, so each polygon is clipped to the slab first.
                List<IPolygon> in = new ArrayList<IPolygon>(2);
                List<IPolygon> out = new ArrayList<IPolygon>(2);

                for (IPolygon lf : geomFaces) {
                    checkCancelled();
                    
                    cmpExtract.reset();
                    lf.getBoundingBox(cmpExtract);
                    if (!expandBox.intersects(cmpExtract, 1e-6))
                        continue;

                    Point3d[] verts = getVerts(lf, false);
                    // The same slab tests as for the box, repeated for each polygon.
                    PlaneCat cmpCatPos = categorizePointsForSubtract(posFacePlane, verts);
                    if (cmpCatPos.equals(PlaneCat.PLANE_BELOW) || cmpCatPos.equals(PlaneCat.PLANE_ALIGNED))
                        continue;//negative face Must be above this plane; and it still could intersect
                    PlaneCat cmpCatNeg = categorizePointsForSubtract(negFacePlane, verts);
                    if (cmpCatNeg.equals(PlaneCat.PLANE_ABOVE) || cmpCatNeg.equals(PlaneCat.PLANE_ALIGNED))
                        continue;//positive Must be below this plane; and it still could intersect


                    // in and out are swapped after each clip, so in always holds the current
                    // pieces and out starts the next clip empty.
                    in.clear();
                    in.add(lf);

                    if (cmpCatPos.equals(PlaneCat.PLANE_INTERSECTING)) {
                        for (IPolygon f : in)
                            clipFace(f, posFacePlane, true, out);
                        in.clear();
                        List<IPolygon> tmp = in;
                        in = out;
                        out = tmp;
                    }

                    if (cmpCatNeg.equals(PlaneCat.PLANE_INTERSECTING)) {
                        for (IPolygon f : in)
                            clipFace(f, negFacePlane, false, out);
                        in.clear();
                        List<IPolygon> tmp = in;
                        in = out;
                        out = tmp;
                    }

                    // The unclipped polygon's plane is used because clipped pieces lie in the same
                    // plane.
                    Plane3d plane = lf.getPlane();
                    for (IPolygon f : in) {
                        boolean res = projectAndSubtract(faceSubtracted, getVerts(f, false), plane, x.plane, proj, excludeGroup);
                        changed |= res;
                    }

                    if (faceSubtracted.getFaces().isEmpty())//nothing left to subtract
                        break;
                }
            }

            if (faceSubtracted.getFaces().isEmpty())//nothing left to subtract
                break;
        }

        // x is only replaced when some projection removed area or left blocking edges on it.
        if (changed) {
            model.deleteFace(x, true, true);
            for (Face f : faceSubtracted.getFaces())
                model.addFace(f, new int[0]);
        }
        
        checkCancelled();
    }

    /**
     * Thin wrapper around PolyUtil.getAllVerts; false requests vertices from all loops.
     */
    private static Point3d[] getVerts(IPolygon f, boolean outerLoopOnly) {
        return PolyUtil.getAllVerts(f, outerLoopOnly);
    }

    /**
     * Keeps the part of f on one side of the plane. above=true keeps points at or above the plane
     * within 1e-6; false keeps points below it by more than 1e-6. Non-convex polygons are split
     * into triangles with zero tolerance, and each triangle is clipped on its own. A convex
     * polygon is walked edge by edge, keeping vertices on the wanted side and adding the crossing
     * point wherever the side changes. With A above and B, C below, above=true yields A, the AB
     * crossing and the CA crossing. Results with fewer than three points are dropped.
     */
    private static void clipFace(IPolygon f, Plane3d negFacePlane, boolean above, Collection<IPolygon> out) {
        if (!isConvex(f)) {
            for (Triangle t : GeomUtil.convertToTriangles(0, f))
                clipFace(t, negFacePlane, above, out);
            return;
        }

        // isConvex returns false for more than one loop, so only single-loop polygons get this
        // far.
        assert f.getNumLoops() == 1;

        int numPoints = f.getNumPoints(0);
        List<Point3d> results = new ArrayList<Point3d>(numPoints);
        for (int i = 0; i < numPoints; i++) {
            Point3d p1 = f.getPoint(0, i);
            Point3d p2 = f.getPoint(0, (i+1)%numPoints);

            double dot1 = negFacePlane.dot(p1);
            boolean pos1 = theUtil.ge0(dot1, 1e-6);
            double dot2 = negFacePlane.dot(p2);
            boolean pos2 = theUtil.ge0(dot2, 1e-6);

            if (pos1 == above)
                results.add(p1);

            if (pos1 != pos2) {//boundary edge
                Point3d p3 = Inter3D.lineSegPlaneIntersection(p1, p2, negFacePlane, 0);
                if (p3 != null)
                    results.add(p3);
            }
        }

        if (results.size() > 2)
            out.add(PolyUtil.newPoly(results.toArray(new Point3d[results.size()])));
    }

    /**
     * Polygons with several loops are treated as non-convex; triangles are always convex; anything
     * else is tested with a 1e-6 tolerance.
     */
    private static boolean isConvex(IPolygon f) {
        if (f.getNumLoops() > 1)
            return false;

        Point3d[] verts = PolyUtil.getAllVerts(f, false);
        return verts.length == 3 || Util3D.isConvex(1e-6, verts);
    }

    /**
     * Signed distances within 1e-6 count as on the plane. The result is ABOVE when all points are
     * strictly above and ALIGNED when all are on the plane. It is BELOW when every point is below
     * or on the plane, so points at distances 0 and −1 give BELOW. Any other mix is INTERSECTING.
     * An empty array gives ABOVE.
     */
    private static PlaneCat categorizePointsForSubtract(Plane3d plane, Point3d... points) {
        int numAlign = 0;
        int numAbove = 0;
        int numBelow = 0;
        for (Point3d pt : points) {
            double dist = plane.dot(pt);

            if (theUtil.eq0(dist, 1e-6)) {
                numAlign++;
            } else if (dist > 0)
                numAbove++;
            else
                numBelow++;
        }

        if (numAbove == points.length)
            return PlaneCat.PLANE_ABOVE;
        if (numAlign == points.length)
            return PlaneCat.PLANE_ALIGNED;
        if (numBelow+numAlign == points.length)
            return PlaneCat.PLANE_BELOW;
        return PlaneCat.PLANE_INTERSECTING;
    }

    /**
     * Same counting as categorizePointsForSubtract, but BELOW requires every point strictly below,
     * so distances 0 and −1 give INTERSECTING here. That makes the intersection filter keep faces
     * that only touch the plane.
     */
    private static PlaneCat categorizePointsForIsect(Plane3d plane, Point3d... points) {
        int numAlign = 0;
        int numAbove = 0;
        int numBelow = 0;
        for (Point3d pt : points) {
            double dist = plane.dot(pt);

            if (theUtil.eq0(dist, 1e-6)) {
                numAlign++;
            } else if (dist > 0)
                numAbove++;
            else
                numBelow++;
        }

        if (numAbove == points.length)
            return PlaneCat.PLANE_ABOVE;
        if (numBelow == points.length)
            return PlaneCat.PLANE_BELOW;
        if (numAlign == points.length)
            return PlaneCat.PLANE_ALIGNED;
        return PlaneCat.PLANE_INTERSECTING;
    }

    private enum PlaneCat {
        PLANE_ABOVE,
        PLANE_BELOW,
        PLANE_INTERSECTING,
        PLANE_ALIGNED
    }

    /**
     * Linear search; an empty array gives false.
     */
    private static boolean contains(int[] a, int t) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == t)
                return true;

        return false;
    }

    /**
     * Projects the polygon's edges onto the face plane using proj. If the polygon is not vertical,
     * the projected loop is added as a face in a temporary group. Its pieces that share a face
     * with existing area are summed and every piece is deleted, which removes the overlap from the
     * model. The result is true when more than 1e-6 of area was removed. A vertical polygon
     * projects to a line, and any loop that cannot form a face takes the edge path.
     */
    private static boolean projectAndSubtract(Model model, Point3d[] polyProjVerts, Plane3d lfPlane, Plane3d facePlane, Matrix4d proj, int face_headroom_index) {
        List<LineSeg3D> poly2d = new ArrayList<LineSeg3D>();
        for (int i = 0; i < polyProjVerts.length; i++) {
            Point3d v0 = polyProjVerts[i];
            Point3d v1 = polyProjVerts[(i+1)%polyProjVerts.length];

            v0 = Util3D.xform(proj, v0);
            v1 = Util3D.xform(proj, v1);

            poly2d.add(new LineSeg3D(v0, v1));
        }

        double junk = 1e-6;
        // When lfPlane.z is near 0 the polygon is vertical, and its projection has no area.
        if (!theUtil.eq0(lfPlane.z, junk)) {
            // A reserved id, so the temporary pieces can be found and removed after they are
            // added.
            int storeID = Integer.MAX_VALUE-1;

            if (addFaceToModel(model, storeID, facePlane, poly2d)) {
                Model.Group g = model.getGroup(storeID, true, false, false);

                double areaExtracted = 0;
                for (Face f : g.faces) {
                    // A piece that carries more than the temporary group overlapped existing area
                    // in the model, so its area counts as removed.
                    if (f.groups.length > 1)
                        areaExtracted += f.getArea();

                    model.deleteFace(f, true, true);
                }

                return theUtil.gt0(areaExtracted, junk);
            }
        }

        //no face could be formed; keep the projected edges that touch existing faces
        Integer edgeID = Integer.MAX_VALUE-2;
        // A separate reserved id for the temporary projected edges.
        addEdgesToModel(model, edgeID, poly2d);
        boolean ret = false;

        int[] groups = {face_headroom_index};

        Model.Group eg = model.getGroup(edgeID, false, true, false);
        // Edges that lie on faces are kept and retagged so they block the walk; loose edges are
        // deleted. All kept edges share the same groups array.
        for (Edge e : eg.edges)
            if (!e.faces.isEmpty()) {
                e.groups = groups;
                ret = true;
            } else
                model.deleteEdge(e, true);

        return ret;
    }

    /**
     * Delegates to merlin.geom.GeomUtil, tagging the face's pieces with groupIdx.
     */
    private static boolean addFaceToModel(IFace face, Model model, int groupIdx) {
        return merlin.geom.GeomUtil.addFaceToModel(face, model, groupIdx);
    }

    private static boolean addFaceToModel(Model model, int groupIndex, Plane3d plane, Collection<? extends IParametric3D> poly) {
        return merlin.geom.GeomUtil.addFaceToModel(model, groupIndex, plane, poly);
    }

    private static void addEdgesToModel(Model model, int edgeID, Collection<? extends IParametric3D> poly) {
        model.addEdges(edgeID, poly);
    }

    /**
     * Snaps each curve's endpoints onto nearby model vertices and returns straight segments
     * between the snapped points. The map caches each point's result, so equal endpoints always
     * snap the same way.
     */
    private static List<LineSeg3D> adjustCurves(Collection<? extends IParametric3D> curves, Model model) {
        AABox bx = new AABox();
        // Half-width of the search cube; a vertex at (1.005, 1, 0) captures the point (1, 1, 0).
        double epsilon = 1e-2;
        Map<Point3d, Point3d> map = new HashMap<Point3d, Point3d>();

        List<LineSeg3D> list = new ArrayList<LineSeg3D>(curves.size());
        for (IParametric3D c : curves) {
            Point3d p0 = c.get(0);
            Point3d p1 = c.get(1);
            p0 = getModelPoint(model, p0, map, bx, epsilon);
            p1 = getModelPoint(model, p1, map, bx, epsilon);
            list.add(new LineSeg3D(p0, p1));
        }
        return list;
    }

    /**
     * Returns the first vertex the model reports inside the cube around p, which is not
     * necessarily the nearest, or p itself when none is found. The result is cached under p's
     * coordinate value.
     */
    private static Point3d getModelPoint(Model model, Point3d p, Map<Point3d,Point3d> map, AABox bx, double epsilon) {
        Point3d pOut = map.get(p);
        if (pOut == null) {
            bx.set(p.x-epsilon, p.y-epsilon, p.z-epsilon, p.x+epsilon, p.y+epsilon, p.z+epsilon);

            Collection<Vertex> verts = model.findVerts(bx);
            if (verts.isEmpty())
                pOut = p;
            else
                pOut = verts.iterator().next().loc;

            map.put(p, pOut);
        }
        return pOut;
    }

    /**
     * Orders keys by natural Double order, wrapped in TieBreaker, and is used as the key order for
     * the area-sorted maps.
     */
    private static final Comparator<Double> s_areaComp = new TieBreaker<Double>(new Comparator<Double>() {
        public int compare(Double o1, Double o2) {
            return o1.compareTo(o2);
        }
    });

    /**
     * Holds the box test and the filtered result collection that are passed to the scene locator's
     * find. reset swaps in a new box and clears the old hits, so one instance serves many queries.
     */
    private static class Locator<T extends IDisplayableGeomSrc> {
        /**
         * Starts with an empty box; reset must be called before the first query.
         */
        public AABoxTest test = new AABoxTest(new AABox(), 1e-6);
        public final CollResult<IDisplayableGeomSrc, T> result;

        public Locator(Class<T> c, Predicate<T> filter) {
            result = new CollResult<IDisplayableGeomSrc, T>(c, filter);
        }

        private void reset(AABox bx) {
            test = new AABoxTest(bx, 1e-6);
            result.coll.clear();
        }

        public Collection<T> getResult() {
            return result.coll;
        }
    }

    /**
     * Static, so the timer and the time total that run prints are shared by every instance.
     */
    static theTimer timer = new theTimer();
    static double time = 0;
}
