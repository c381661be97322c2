/*
 * Extracts an enclosed 2D room around a picked point, then subtracts it from the existing rooms
 * and adds it to the active floor as one undoable step. extract sets up a start model at the pick
 * height from the bounds of the geometry. It then grows a square search box around the pick in 100
 * steps, flattening each geometry's curves onto the plane z = pick z and adding them as group 1
 * edges. This stops as soon as the face holding the pick is enclosed by those edges. completeFace
 * adds the rest of the nearby geometry and closeGaps bridges small gaps. extractRoom wraps the
 * face in a new model and marks which edges are boundary edges. run builds the room under the read
 * lock and changes the data only later, under the write lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.ModelConstrictor;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

/**
 * Extracts a single room around a picked location by projecting the surrounding imported
 * geometry onto the horizontal plane at the pick height.
 */
public class ExtractFloor2D extends AMerlinOp {
    /**
     * Shared with the progress monitor in run; checkCancelled reads it, so cancelling the monitor
     * stops extraction at the next check.
     */
    private final TaskProgress d_progress = new TaskProgress();
    private Point3d d_pickLoc = null;
    /**
     * When false, invisible geometry is left out of the bounds and the locator searches.
     */
    private boolean d_searchHidden = false;
    /**
     * Gap width handed to CloseGapsAction; the constructor always replaces this default.
     */
    private double d_closeGapSize = Util.inchesToMeters(1.0);

    public ExtractFloor2D(Point3d pickLoc, double closeGapSize) {
        d_pickLoc = pickLoc;
        d_closeGapSize = closeGapSize;
    }

    public TaskProgress getProgress() { return d_progress; }

    protected void checkCancelled() throws CancelledException {
        super.checkCancelled(d_progress);
    }

    @Override
    public void run(final MerlinApp app, final MerlinData md) {
        if (d_pickLoc == null) return;

        // Show a progress monitor while extracting.
        d_progress.reset();
        guiProgressMonitor mon = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Extracting 2D Floor"), true, d_progress);
        mon.begin();
        try {
            merlin.data.egress.geom.EgressRoom er = null;
            md.beginRead();
            try {
                // A cancel leaves er null, so nothing is written; endRead still runs.
                er = extractRoom(md);
            } catch (CancelledException ex) {
            } finally {
                md.endRead();
            }

            if (er == null) return;

            md.beginWrite();
            try {
                Undo.begin(Intl.intl("Extract Floor"));

                // Create the object and add it to the active floor.
                er.setColor(theUtil.newRandomColor());
                // extractRoom named the room with the current name, so advancing here gives the
                // next room a different name.
                md.roomNameGen.nextName();

                // Remove the one from the other and add this to the one.
                SubtractAction.subtract(app, md, new EgressRoom[] { er });

                Composite active = md.floors.getActive();
                Undo.insertUndoEntry_delete(md, active, er);
                active.add(er);

                md.selection.set(er);

                Undo.end(md);
            } finally {
                md.endWrite();
            }

        } finally {
            // Runs on every path, including the early return when no room was found.
            mon.end();
        }
    }

    /** Identifies the surrounding geometry relative to the pick point.
     *  Must be run inside a read lock.
     *
     * @return Returns the extracted room, or null if no region was found.
     * @throws merlin.actions.AMerlinOp.CancelledException
     */
    private EgressRoom extractRoom(MerlinData md) throws CancelledException {
        Face f = extract(md);
        if (f == null) return null;

        Model m = new Model();
        m.addFace(f, new int[] { 0 });

        // Every edge shares one of these two array instances rather than getting its own copy.
        int[] boundaryState = new int[] { 1 };
        int[] internalState = new int[] { 0 };
        for (Edge e : m.getEdges()) {
            e.groups = isBoundaryEdge(e) ? boundaryState : internalState;
        }
        for (Vertex v : m.getVerts()) {
            v.groups = internalState;
        }

        return new EgressRoom(md.roomNameGen.getCurrentName(), m);
    }


    /**
     * An edge is boundary if it is in group 0 and touches any face, or if it is outside group 0
     * and touches exactly one face.
     */
    private static boolean isBoundaryEdge(Edge e) {
        return (e.partOfGroup(0) && !e.faces.isEmpty())
                || (!e.partOfGroup(0) && e.faces.size() == 1);
    }


    /**
     * Group 1 edges (the projected curves) count as boundary and no edge counts as internal;
     * returns the face containing the pick after closing, or null if none contains it.
     */
    private Face closeGaps(Model m) {
        m = CloseGapsAction.closeGaps(m, d_closeGapSize, new ModelConstrictor.IEdgeClassifier() {
            @Override
            public boolean isBoundary(Edge e) {
                return e.partOfGroup(1);
            }

            @Override
            public boolean isInternal(Edge e) {
                return false;
            }

        });
        return m.findFace(d_pickLoc);
    }

    private Face extract(MerlinData md) throws CancelledException {
        // Figure out the initial polygon based on all of the geometry.
        AABox bounds = new AABox();
        // Only geometry that has 2D primitives contributes to the bounds used for the start model
        // and the Z range.
        for (ImportedGeom g : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            checkCancelled();
            if (g.getGeom().getNumPrims(2) > 0) {
                if (!d_searchHidden && !md.isVisible(g)) continue;
                bounds.add(g.getBounds());
            }
        }

        int[] internalState = new int[] { 0 };
        // Start model at the pick height, with its edges in group 0.
        Model m = ExtractFloor2DSel.getStartModel(bounds, d_pickLoc.z, internalState[0]);
        if (m == null) return null;
        Face startFace = m.findFace(d_pickLoc);
        if (startFace == null) return null;

        // The test volume will scale through the model in steps.
        final AABox fullTestVolume;
        AABox ext = startFace.getBounds();
        // The XY extent comes from the start face and the Z range from all of the geometry, so the
        // vertical search covers every level.
        fullTestVolume = new AABox(ext.getMinX(), ext.getMinY(), bounds.getMinZ(), ext.getMaxX(), ext.getMaxY(), bounds.getMaxZ());
        // Maps (x, y, z) to (x, y, pick z); for example, with a pick at z = 1.5, the point (2, 3,
        // 7) becomes (2, 3, 1.5).
        Matrix4d projMat = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, d_pickLoc.z, 0, 0, 0, 1);
        int[] boundaryState = new int[] { 1 };

        // The list of geometry already added (so we avoid attempting it again).
        IdentityHashSet<ImportedGeom> finished = new IdentityHashSet<ImportedGeom>();

        Face foundFace = null;
        int numSteps = 100;
        for (int i = 1; i <= numSteps; ++i) {
            // Find all of the geometry in the box.
            Collection<ImportedGeom> geoms = getSearchSet(md, fullTestVolume, i, numSteps, finished);
            // Nearer geometry is added first, so an enclosing room tends to close before far
            // geometry is processed.
            geoms = sortGeoms(geoms); // closest to farthest

            for (ImportedGeom g : geoms) {
                checkCancelled();

                // Has it already been added?
                if (finished.contains(g)) {
                    continue;
                }
                finished.add(g);

                // Project all curves into footprints.
                for (LineSeg ls : getProjCurves(g, projMat)) {
                    GeomUtil.addCurveToModel(ls, m, boundaryState[0]);
                }

                // If the closed region changed to something real then we're done.
                foundFace = m.findFace(d_pickLoc);
                if (foundFace == null) continue;
                // The face still has a start model edge as the first edge of its outer loop, so it
                // is not yet enclosed only by projected curves.
                if (!isOuterFace(foundFace, internalState[0])) {
                    return completeFace(md, m, foundFace, boundaryState[0], internalState[0], projMat, fullTestVolume, finished);
                }

                // Clean up all disconnected faces.
                if (m.getFaces().size() > 1) {
                    for (Face f : new ArrayList<Face>(m.getFaces())) {
                        if (f != foundFace)
                            m.deleteFace(f, true, true);
                    }
                }
            }
        }

        // No enclosed region was found; close the gaps in what was collected.
        return closeGaps(m);
    }


    // Filter out some types of imported curve geometry.
    public static boolean isFiltered(MerlinData md, ImportedGeom g) {
        // Geometry with option 1 set is always filtered out.
        if (g.getOptions(1)) return true;

        // Keep only geometry that lies at least partly within a visible floor's clipping region.
        AABox ab = null;
        // With no visible floors, or none whose clipping region overlaps the geometry, the
        // geometry is filtered out.
        for (Floor floor : md.floors.getMembers(Floor.class)) {
            if (!floor.isVisible()) continue;
            ConvexHull ch = md.floors.getClippingRegion(floor);
            if (ab == null) {
                // The slightly enlarged bounds are computed once, on the first visible floor.
                ab = g.getBounds().scale(1.000001);
            }
            if (ch.containsAtLeastPart(ab)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a new list of the unfiltered imported geometry that the locator matches with the
     * test.
     */
    public static Collection<ImportedGeom> findSceneGeom(final MerlinData md, ITest<AABox> test, boolean searchHidden) {
        Predicate p = new Predicate<ImportedGeom>() {
            @Override
            public boolean test(final ImportedGeom v) {
                return !isFiltered(md, v);
            }
        };
        CollResult<IDisplayableGeomSrc, ImportedGeom> r = new CollResult<>(ImportedGeom.class, p);
        md.geomLocation.getLocator().find(test, r, searchHidden);
        return new ArrayList<ImportedGeom>(r.coll);
    }

    private static boolean isOuterFace(Face f, int boundaryGroup) {
        FaceLoop fl = f.outerLoop();
        // An empty outer loop counts as not outer.
        return !fl.edges.isEmpty() && ((EdgeUse) fl.edges.get(0)).edge.partOfGroup(boundaryGroup);
    }

    /**
     * Keeps the XY extent of b and replaces only its Z range.
     */
    private static void setZExtents(AABox b, double zMin, double zMax) {
        Point3d min = b.getMin();
        Point3d max = b.getMax();
        min.z = zMin;
        max.z = zMax;
        b.set(min, max);
    }

    /**
     * The search covers the found face's XY bounds over the full Z range, and skips geometry
     * already added. Geometry added here is not put in finished. After each addition, every face
     * except the one holding the pick is deleted.
     */
    private Face completeFace(MerlinData md, Model m, Face startFace, int boundaryState, int internalState, Matrix4d projMat, AABox fullTestVolume, Set<ImportedGeom> finished) throws CancelledException {
        AABox testVolume = new AABox(startFace.getBounds());
        setZExtents(testVolume, fullTestVolume.getMinZ(), fullTestVolume.getMaxZ());

        Collection<ImportedGeom> geoms = findSceneGeom(md, new AABoxTest(testVolume, 1e-6), d_searchHidden);
        for (ImportedGeom g : geoms) {
            if (finished.contains(g)) continue;
            // Project all curves into footprints.
            for (LineSeg ls : getProjCurves(g, projMat)) {
                GeomUtil.addCurveToModel(ls, m, boundaryState);
            }

            if (m.getFaces().size() > 1) {
                // Clean up all disconnected faces.
                Face c = m.findFace(d_pickLoc);
                for (Face f : new ArrayList<Face>(m.getFaces())) {
                    if (f != c)
                        m.deleteFace(f, true, true);
                }
            }
        }
        return closeGaps(m);
    }

    private static List<LineSeg> getProjCurves(ImportedGeom g, Matrix4d projMat) {
        Collection<LineSeg> lsc = getCurves(g);
        List<LineSeg> list = new ArrayList<LineSeg>(lsc.size());
        for (LineSeg ls : lsc) {
            list.add(ls.transform(projMat));
        }
        return list;
    }

    /**
     * Builds a square box centred on the pick with half-width max(width, depth) times i /
     * numSteps. For a 20 by 8 box at step 5 of 100, f is 0.05, dx is 1 and dy is 0.4, so the box
     * is 2 by 2 around the pick and spans the full Z range of b.
     */
    private Collection<ImportedGeom> getSearchSet(final MerlinData md, final AABox b, int i, int numSteps, final Set<ImportedGeom> finished) throws CancelledException {
        double f = (double)i / numSteps;
        double dx = b.getWidth() * f;
        double dy = b.getDepth() * f;
        double maxXY = Math.max(dx, dy);

        AABox testVolume = new AABox(d_pickLoc.x - maxXY, d_pickLoc.y - maxXY, b.getMinZ(),
                d_pickLoc.x + maxXY, d_pickLoc.y + maxXY, b.getMaxZ());
        AABoxTest test = new AABoxTest(testVolume, 1e-6);

        final List<ImportedGeom> geoms = new ArrayList<ImportedGeom>();
        IResult cr = new IResult<IDisplayableGeomSrc>() {

            @Override
            public void mark(IDisplayableGeomSrc v, Containment containment) {
                // Finished and filtered geometry is dropped here, so callers get only new
                // candidates.
                if (v instanceof ImportedGeom && !finished.contains(v)) {
                    ImportedGeom geom = (ImportedGeom) v;
                    // Don't add ignored geometry.
                    if (!isFiltered(md, geom)) geoms.add(geom);
                }
            }
        };
        md.geomLocation.getLocator().find(test, cr, d_searchHidden);
        if (geoms.isEmpty()) return Collections.emptyList();
        return geoms;
    }

    private static Collection<LineSeg> getCurves(ImportedGeom g) {
        // The curves are converted to line segments, with 1/10.0 as the first argument.
        return thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(1 / 10.0, g.getGeom());
    }

    /**
     * Each geometry's key is the smallest squared distance between the vertical line through the
     * pick and any of its segments. A geometry with no proximity result for any segment is left
     * out. Two geometries at exactly the same distance share one key, so only the last one put is
     * kept.
     */
    private Collection<ImportedGeom> sortGeoms(Collection<ImportedGeom> geoms_) throws CancelledException {
        // For each geometry object, find its closest distance to the picked line.
        final TreeMap<Double,ImportedGeom> map = new TreeMap<Double,ImportedGeom>();
        Point3d pickLoc = d_pickLoc;
        Vector3d ray = new Vector3d(0, 0, 1);
        Point3d onRay = new Point3d();
        Point3d onCurve = new Point3d();
        for (ImportedGeom g : geoms_) {
            double min = Double.MAX_VALUE;
            for (LineSeg ls : getCurves(g)) {
                checkCancelled();
                if (Inter3D.lineLineSegProximity(onRay, onCurve, pickLoc, ray,
                        ls.evaluate(0), ls.evaluate(1))) {
                    double len2 = onRay.distanceSquared(onCurve);
                    if (len2 < min) min = len2;
                }
            }
            if (min != Double.MAX_VALUE) {
                map.put(min, g);
            }
        }
        // The TreeMap returns the values in ascending order of distance.
        return map.values();
    }

}
