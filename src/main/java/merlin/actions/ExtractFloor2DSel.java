/*
 * Turns the selected 2D imported geometry into egress rooms on a floor at a Z height the user
 * enters. run prompts for Z, then extract works in two steps. extractModel builds a planar model
 * from an enlarged bounding quad and cuts it with every selected curve, flattened to that Z.
 * addRooms turns each resulting face into a room, passes the rooms to SubtractAction, and adds
 * them as one undoable composite to the matching floor. d_step and d_progress are shared between
 * the steps so that updateProgress can show the right message and detect cancellation.
 */
package merlin.actions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

// Takes selected 2D imported geom and extracts 2D rooms.
public class ExtractFloor2DSel extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(
            new ExtractFloor2DSel(),
            Intl.intl("Extract Rooms...,-,Extract rooms from selected 2D imported geomtry"));

    /**
     * Keeps the UI hook's enabled state in step with the selection; it stops at the first
     * ImportedGeom channel that reports a selection change, so the check runs once per batch of
     * events.
     */
    private static IEventObserver s_observer = new IEventObserver() {
        @Override
        public void update(Events events) {
            // If the selection changes then set the enabled state of the UI button for this op.
            for (EventChannel ec : events.getAffectedChannels(ImportedGeom.class)) {
                if (ec.containsChange(MerlinData.SELECTION_CHANGED)) {
                    MerlinApp ma = MerlinApp.getApp();
                    UI_HOOK.setEnabled(!getSelGeom(ma.getData(),true).isEmpty());
                    break;
                }
            }
        }
    };

    static {
        // Runs when the class loads: it registers the observer and sets the initial enabled state
        // from the current selection, before any selection event has arrived.
        MerlinApp ma = MerlinApp.getApp();
        MerlinData md = ma.getData();
        md.getEvents().addObserver(s_observer);
        UI_HOOK.setEnabled(!getSelGeom(md, true).isEmpty());
    }

    private final static int STEP_ADDING_CURVES = 0;
    private final static int STEP_ADDING_ROOMS = 1;

    /**
     * Shared by both extraction steps; each step resets its maximum with setMax before it counts
     * from 1.
     */
    private final TaskProgress d_progress = new TaskProgress();
    private int d_step = STEP_ADDING_CURVES;

    public ExtractFloor2DSel() {
        setEnabled(false);
    }

    public TaskProgress getProgress() { return d_progress; }

    /**
     * Records progress value v, builds the message for the current step from the [current, max]
     * pair, and lets the base class check for cancellation, which can throw CancelledException;
     * the message is empty when no progress pair is available.
     */
    protected void updateProgress(int v) throws CancelledException {
        TaskProgress progress = getProgress();
        progress.setProgress(v);
        int[] prog = progress.getProgress();
        String text = "";
        if (prog != null) {
            switch (d_step) {
                case STEP_ADDING_CURVES:
                    text = String.format(Intl.intl("Step 1: Adding curve %d / %d"), prog[0], prog[1]);
                    break;
                case STEP_ADDING_ROOMS:
                    text = String.format(Intl.intl("Step 2: Adding room %d / %d"), prog[0], prog[1]);
                    break;
            }
        }
        progress.setMessage(text);
        super.checkCancelled(progress);
    }

    @Override
    public void run(final MerlinApp app, final MerlinData md) {
        // Prompt the user for the z location.
        UnitDouble z = guiInputDlg.getUnitDouble(app.getMainFrame(),
                Intl.intl("Enter Z Location"),
                Intl.intl("Enter the z location on which to place the extracted rooms."),
                new UnitDouble(0, SI.METER));
        // A null result from the dialog ends the op before any work or progress monitor starts.
        if (z == null) return;

        long startT = System.nanoTime();

        // Show a progress monitor while extracting.
        d_progress.reset();
        guiProgressMonitor mon = new guiProgressMonitor(app.getMainFrame(), Intl.intl("Extracting 2D Floor"), true, d_progress);
        mon.begin();
        // Cancelling is swallowed here so that the timing is still printed, and finally always
        // closes the monitor.
        try {
            extract(app, md, z);
        } catch (CancelledException ex) {
        } finally {
            mon.end();
        }

        long endT = System.nanoTime();
        System.out.println("Extraction took " + ((endT-startT) * 1e-9) + " s");
    }

    /**
     * The empty selection is returned unfiltered; otherwise items are kept only if ObjFilter
     * accepts them.
     */
    private static Collection<ImportedGeom> getSelGeom(MerlinData md, final boolean searchHidden) {
        final Set<ImportedGeom> geoms = md.selection.getDeepSelected(ImportedGeom.class);
        if (geoms.isEmpty()) return geoms;

        return theUtil.filter(
            geoms,
            new ObjFilter(md, searchHidden)
        );
    }

    private void extract(final MerlinApp app, final MerlinData md, UnitDouble z) throws CancelledException {
        d_step = STEP_ADDING_CURVES;
        // Both calls pass searchHidden as true, so hidden geometry is both selected and processed.
        Model m = extractModel(md, getSelGeom(md, true), true, z);
        if (m == null) return;
        d_step = STEP_ADDING_ROOMS;
        addRooms(app,md,m,z);
    }

    /**
     * Returns null for an invalid box or one with no XY extent. For example, min (0,0) and max
     * (30,40) give a diagonal of 50, so exp is 2.5 and the quad spans (-2.5,-2.5) to (32.5,42.5)
     * at zLoc. The margin keeps every curve inside the starting face.
     */
    public static Model getStartModel(AABox bounds, double zLoc, int internalState) {
        // Create the start polygon that will hold the 2D geometry.
        if (!bounds.isValid()) return null;
        Point3d min = bounds.getMin();
        Point3d max = bounds.getMax();
        double dist = new Point2d(min.x,min.y).distance(new Point2d(max.x,max.y));
        if (dist == 0) return null;
        double exp = dist * 0.05;
        Quad q = new Quad(
            new Point3d(min.x - exp, min.y - exp, zLoc),
            new Point3d(max.x + exp, min.y - exp, zLoc),
            new Point3d(max.x + exp, max.y + exp, zLoc),
            new Point3d(min.x - exp, max.y + exp, zLoc)
        );

        Model m = new Model();
        GeomUtil.addFaceToModel(q, m, internalState);
        return m;
    }

    private Model extractModel(MerlinData md, Collection<ImportedGeom> geoms, boolean searchHidden, UnitDouble z) throws CancelledException {
        if (geoms.isEmpty()) return null;

        double zMeters = z.getValue(Geometry.LENGTH_UNIT);

        // Create the start polygon that will hold the 2D geometry.
        AABox bounds = new AABox();
        for (ImportedGeom ig : geoms) {
            bounds.add(ig.getBounds());
        }
        int internalState = 0;
        Model m = getStartModel(bounds, zMeters, internalState);
        if (m == null) return null;

        // Keeps x and y and sets every z to zMeters regardless of its input value, so (3,4,7) maps
        // to (3,4,zMeters).
        Matrix4d flatten = new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, zMeters, 0, 0, 0, 1);

        getProgress().setMax(geoms.size());
        int curProg = 1;
        for (ImportedGeom ig : geoms) {
            updateProgress(curProg++);

            // With searchHidden false, hidden items still advance the progress counter before they
            // are skipped.
            if (!searchHidden && !md.isVisible(ig)) continue;
            Collection<LineSeg> lineSegs = thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(1/10.0, ig.getGeom());
            for (LineSeg ls : lineSegs) {
                // Each flattened segment is added with the same internal state that the starting
                // quad used, so the curves split the quad's faces.
                GeomUtil.addCurveToModel(ls.transform(flatten), m, internalState);
            }
        }

        return m;
    }

    private void addRooms(MerlinApp app, MerlinData md, Model m, UnitDouble z) throws CancelledException {
        // A model with no faces produces no rooms, and no write lock or undo entry is taken.
        if (m.getFaces().isEmpty()) return;
        md.beginWrite();
        try {
            // Undo.begin is paired with Undo.end(md) on success, or with Undo.end(md, false) when
            // the op is cancelled, before the exception is rethrown.
            Undo.begin(Intl.intl("Extract Floor"));

            // Tag edges as either boundary or not.
            int[] boundaryState = new int[] { 1 };
            int[] internalState = new int[] { 0 };
            for (Edge e : m.getEdges()) {
                e.groups = isBoundaryEdge(e) ? boundaryState : internalState;
            }
            for (Vertex v : m.getVerts()) {
                v.groups = internalState;
            }

            Set<EgressRoom> rooms = new LinkedIdentityHashSet<EgressRoom>(m.getFaces().size());
            GeomComposite gc = new GeomComposite<EgressRoom>(Intl.intl("2D Floor Extraction"));
            getProgress().setMax(m.getFaces().size());
            int curProg = 1;
            for (Face f : m.getFaces()) {
                updateProgress(curProg++);

                f.groups = internalState;
                Model incr = new Model();
                // Each face is copied into its own model with empty groups, so each room holds
                // exactly one face.
                incr.addFace(f, new int[0]);
                // The generator's current name is used first and only then advanced, so
                // consecutive rooms get consecutive names.
                EgressRoom er = new EgressRoom(md.roomNameGen.getCurrentName(), incr);
                er.setColor(theUtil.newRandomColor());
                md.roomNameGen.nextName();
                rooms.add(er);
            }

            // Applied to the rooms before they enter the composite or a floor.
            SubtractAction.subtract(app, md, rooms);

            gc.addAll(rooms);

            // Add the geometry to the floor.
            Floor f = md.floors.getFloor(z);
            // A new floor receives the composite before its undo entry and its insertion into the
            // floor list. An existing floor gets the undo entry for the composite before the
            // composite is added.
            if (f == null) {
                f = new Floor(z);
                f.add(gc);
                Undo.insertUndoEntry_delete(md, md.floors, f);
                md.floors.add(f);
            } else {
                Undo.insertUndoEntry_delete(md, f, gc);
                f.add(gc);
            }

            Undo.end(md);
        } catch (CancelledException ex) {
            Undo.end(md, false);
            throw ex;
        } finally {
            md.endWrite();
        }
    }

    /**
     * An edge counts as a boundary if it is in group 0 and touches at least one face, or if it is
     * outside group 0 and touches exactly one face.
     */
    private static boolean isBoundaryEdge(Edge e) {
        return (e.partOfGroup(0) && !e.faces.isEmpty())
                || (!e.partOfGroup(0) && e.faces.size() == 1);
    }

    private static Collection<Edge> getBoundaryEdges(Model m) {
        List<Edge> edges = new ArrayList<Edge>();
        for (Edge e : m.getEdges()) {
            if (isBoundaryEdge(e)) {
                edges.add(e);
            }
        }
        return edges;
    }

    /**
     * Draws each edge as a red segment, 2 wide, in its own unnamed ImportedGeom, then hands them
     * all to addTestGeom as a single group.
     */
    private static void createEdgeTestGeom(MerlinData md, String name, Collection<Edge> edges) {
        List<ImportedGeom> igs = new ArrayList<ImportedGeom>(edges.size());
        for (Edge e : edges) {
            LineSeg ls = new LineSeg(e.v1.loc, e.v2.loc);
            UniformProps props = new UniformProps(new IPrimProps.Edge(
                    Color.RED,
                    2,
                    IPrimProps.DEF_STIPPLE,
                    0
            ));
            igs.add(new ImportedGeom("", new DisplayGeom(ls, props)));
        }
        addTestGeom(md,name, igs);
    }

    /**
     * Lifts the items 0.01 in Z and adds them to the scene geometry under their own undo entry; an
     * empty collection adds nothing.
     */
    private static void addTestGeom(MerlinData md, String name, Collection<? extends ImportedGeom> igs) {
        if (igs.isEmpty()) return;

        GeomComposite gc = new GeomComposite<ImportedGeom>(name);
        gc.addAll(igs);

        Matrix4d mat = Util.translateMat(0, 0, 0.01);
        for (ImportedGeom ig : igs) {
            Geometry.transform(ig, mat);
        }

        Undo.begin(Intl.intl("Extract Floor"));
        Undo.insertUndoEntry_delete(md, md.sceneGeom, gc);
        md.sceneGeom.add(gc);
        Undo.end(md);
    }

    /**
     * Accepts an item only if it is not flagged with option 1, its geometry has at least one prim
     * of kind 2, and it is visible or hidden items are allowed.
     */
    private static class ObjFilter implements Predicate<ImportedGeom> {
        public final MerlinData d_md;
        public final boolean d_searchHidden;

        public ObjFilter(MerlinData md, boolean searchHidden) {
            d_md = md;
            d_searchHidden = searchHidden;
        }

        @Override
        public boolean test(final ImportedGeom v) {
            // Skip objects flagged with option 1.
            if (v.getOptions(1)) return false;
            return (v.getGeom().getNumPrims(2) > 0)
                && (d_searchHidden || d_md.isVisible(v));
        }
    }
}
