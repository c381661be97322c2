package merlin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import javax.vecmath.Point2d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.TestApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.CreateElevator;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.NewFloor;
import merlin.actions.SetZAction;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.builders.DoorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;
import merlin.gui.NewElevatorDlg;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.gui.HandleManipPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.TranslatePanel;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Geometry editing jobs G15-G25: handles, copy/move, rotate, mirror, set Z, merge, separate, close gaps, one-way doors, elevators, component properties. */
class GeomEditJobsTest {

    // ---- G20 merge

    @Test
    void mergeTwoTouchingRoomsKeepsTheirDoors() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 4, 4, 0);
        EgressRoom b = rect(d, 4, 0, 8, 4, 0);
        EgressDoor inner = door(d, 4, 2, 0);
        EgressDoor exit = door(d, 0, 2, 0);
        select(d, a, b);
        TestApp.fire(MergeGeom.UI_HOOK);
        List<EgressRoom> rooms = rooms(d);
        assertEquals(1, rooms.size());
        EgressRoom merged = rooms.get(0);
        assertEquals(32, merged.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
        assertEquals(1, merged.getModel().getFaces().size());
        assertEquals(2, doors(d).size());
        assertTrue(doors(d).containsAll(Arrays.asList(inner, exit)));
        assertTrue(exit.isExit());
        assertSame(merged, exit.getRoom1() != null ? exit.getRoom1() : exit.getRoom2());
    }

    @Test
    void mergeRefusesRoomsThatDoNotTouch() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 4, 4, 0);
        EgressRoom b = rect(d, 6, 0, 10, 4, 0);
        select(d, a, b);
        TestApp.fire(MergeGeom.UI_HOOK);
        List<EgressRoom> rooms = rooms(d);
        assertEquals(2, rooms.size());
        assertTrue(rooms.containsAll(Arrays.asList(a, b)));
    }

    // ---- G21 separate

    @Test
    void separateSplitsARoomWithTwoDisjointParts() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 4, 4, 0);
        EgressRoom b = rect(d, 6, 0, 10, 4, 0);
        TestApp.run(new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                data.beginWrite();
                try {
                    Model m = (Model) a.getModel().clone();
                    m.merge(b.getModel());
                    a.setModel(m);
                    ((Composite<?>) data.hierarchy.getParent(b)).remove(b);
                    data.selection.set(a);
                } finally {
                    data.endWrite();
                }
            }
        });
        assertEquals(1, rooms(d).size());
        TestApp.fire(SeparateGeom.UI_HOOK);
        List<EgressRoom> rooms = rooms(d);
        assertEquals(2, rooms.size());
        for (EgressRoom r : rooms) assertEquals(16, r.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
    }


    // ---- G15 handles

    @Test
    void handleMovesARoomVertexAndCommits() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 4, 4, 0);
        select(d, a);
        ModelView mv = TestApp.get().getModelView();
        ManipMgr mgr = mv.getManipMgr();
        IHandle corner = TestApp.onEdt(() -> {
            for (IHandle h : mgr.getCurrentHandles())
                if (((Point) h.getGeom()).loc.epsilonEquals(new Point3d(4, 4, 0), 1e-6)) return h;
            return null;
        });
        assertNotNull(corner, "a handle on the room's corner");
        TestApp.onEdt(() -> mgr.begin(corner, new Point3d(4, 4, 0)));
        HandleManipPanel pnl = TestApp.onEdt(() -> TestApp.find(mv.getToolPropsPanel(), HandleManipPanel.class, p -> true));
        assertNotNull(pnl, "the handle panel replaces the tool properties");
        TestApp.onEdt(() -> {
            type(field(pnl, "X:"), new UnitDouble(6, SI.METER));
            TestApp.click(pnl, "Commit");
        });
        TestApp.sync();
        EgressRoom r = rooms(d).get(0);
        assertSame(a, r);
        // (0,0) (4,0) (6,4) (0,4): 4*4 + 2*4/2
        assertEquals(20, r.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
    }

    // ---- G16 copy/move

    @Test
    void copyMoveToolMakesCopiesAlongTheMoveVector() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 2, 2, 0);
        select(d, a);
        TranslatePanel pnl = startTool("Copy/Move Objects", TranslatePanel.class);
        TestApp.onEdt(() -> {
            TestApp.click(pnl, "Copy Mode");
            type(field(pnl, "Copies:"), 2);
            type(field(pnl, "Move X:"), new UnitDouble(3, SI.METER));
            TestApp.click(pnl, "Copy/Move");
        });
        TestApp.sync();
        List<Double> xs = new ArrayList<>();
        for (EgressRoom r : rooms(d)) xs.add(Math.rint(r.getBounds().getMinX() * 1000) / 1000);
        xs.sort(null);
        assertEquals(Arrays.asList(0.0, 3.0, 6.0), xs);
    }

    // ---- G17 rotate

    @Test
    void rotateToolTurnsTheSelectionAboutTheBase() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 1, 0, 3, 1, 0);
        select(d, a);
        RotatePanel pnl = startTool("Rotate Objects", RotatePanel.class);
        TestApp.onEdt(() -> {
            type(field(pnl, "Rotate Base X:"), new UnitDouble(0, SI.METER));
            type(field(pnl, "Rotate Base Y:"), new UnitDouble(0, SI.METER));
            type(field(pnl, "Rotate Base Z:"), new UnitDouble(0, SI.METER));
            type(field(pnl, "Angle:"), new UnitDouble(90, NonSI.DEGREE_ANGLE));
            TestApp.click(pnl, "Rotate");
        });
        TestApp.sync();
        List<EgressRoom> rooms = rooms(d);
        assertEquals(1, rooms.size());
        AABox b = rooms.get(0).getBounds();
        assertEquals(-1, b.getMinX(), 1e-6);
        assertEquals(0, b.getMaxX(), 1e-6);
        assertEquals(1, b.getMinY(), 1e-6);
        assertEquals(3, b.getMaxY(), 1e-6);
    }

    // ---- G18 mirror

    @Test
    void mirrorToolCopiesTheSelectionAcrossThePlane() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 1, 0, 3, 1, 0);
        select(d, a);
        MirrorPanel pnl = startTool("Mirror Objects", MirrorPanel.class);
        TestApp.onEdt(() -> {
            TestApp.click(pnl, "Copy Mode");
            TestApp.click(pnl, "Axis-aligned");
            JComboBox<?> axis = TestApp.find(pnl, JComboBox.class, c -> true);
            axis.setSelectedItem(axis.getItemAt(0));
            type(field(pnl, "="), new UnitDouble(0, SI.METER));
            TestApp.click(pnl, "Copy/Mirror");
        });
        TestApp.sync();
        List<Double> xs = new ArrayList<>();
        for (EgressRoom r : rooms(d)) xs.add(Math.rint(r.getBounds().getMinX() * 1000) / 1000);
        xs.sort(null);
        assertEquals(Arrays.asList(-3.0, 1.0), xs);
    }

    // ---- G19 set Z

    @Test
    void setZMovesObjectsAbsoluteThenRelative() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 2, 2, 0);
        select(d, a);
        setZ(2, true);
        assertEquals(2, rooms(d).get(0).getBounds().getMinZ(), 1e-6);
        select(d, rooms(d).get(0));
        setZ(0.5, false);
        assertEquals(2.5, rooms(d).get(0).getBounds().getMinZ(), 1e-6);
    }

    private static void setZ(double z, boolean absolute) {
        TestApp.fire(SetZAction.UI_HOOK);
        TestApp.waitFor(() -> TestApp.findWindow(SetZDialog.class, w -> true) != null, "the Set Z dialog");
        TestApp.onEdt(() -> {
            SetZDialog dlg = TestApp.findWindow(SetZDialog.class, w -> true);
            TestApp.find(dlg, MerlinUDF.class, f -> true).setValue(new UnitDouble(z, SI.METER));
            TestApp.click(dlg, absolute ? "Absolute" : "Relative");
            TestApp.click(dlg, "OK");
        });
        TestApp.sync();
    }

    // ---- G22 close gaps

    @Test
    void closeGapsSplitsARoomAcrossANarrowNeck() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 4, 4, 0);
        EgressRoom neck = rect(d, 4, 1.95, 5, 2.05, 0);
        EgressRoom b = rect(d, 5, 0, 9, 4, 0);
        select(d, a, neck, b);
        TestApp.fire(MergeGeom.UI_HOOK);
        assertEquals(1, rooms(d).size());
        select(d, rooms(d).get(0));
        TestApp.answer(guiDialog.class, dlg -> TestApp.click(dlg, "OK"));
        TestApp.fire(CloseGapsAction.UI_HOOK);
        List<Double> areas = new ArrayList<>();
        for (EgressRoom r : rooms(d)) areas.add(Math.rint(r.getArea().getValue(Geometry.AREA_UNIT) * 1000) / 1000);
        areas.sort(null);
        assertEquals(Arrays.asList(0.1, 16.0, 16.0), areas);
    }

    // ---- G23 one-way doors

    @Test
    void makeDoorsOnewaySetsTheDirectionOfDoorsLeavingTheSelection() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = rect(d, 0, 0, 4, 4, 0);
        rect(d, 4, 0, 8, 4, 0);
        EgressDoor inner = door(d, 4, 2, 0);
        select(d, a);
        TestApp.answer(guiDialog.class, dlg -> TestApp.click(dlg, "OK"));
        TestApp.fire(MakeDoorsOneway.UI_HOOK);
        // exit only from a (x 0..4) through the door at x=4: travel towards +X
        assertEquals(EgressDoorDir.EAST, inner.getProperty(IEgressConnector.TRAVEL_DIR));
    }

    // ---- G24 elevator

    @Test
    void createElevatorThroughTwoFloors() {
        MerlinData d = TestApp.fresh();
        rect(d, 0, 0, 10, 4, 0);
        EgressRoom base = rect(d, 10, 0, 12, 2, 0);
        door(d, 10, 1, 0);
        addFloor(d, 3);
        rect(d, 0, 0, 10, 4, 3);
        select(d, base);
        TestApp.answer(NewElevatorDlg.class, dlg -> dlg.getButton(guiDialog.OK).doClick());
        TestApp.fire(CreateElevator.UI_HOOK);
        List<Elevator> elevs = TestApp.onEdt(() -> new ArrayList<>(d.elevators.getDeepMembers(Elevator.class)));
        assertEquals(1, elevs.size());
        Elevator e = elevs.get(0);
        List<ElevatorRoom> levels = TestApp.onEdt(() -> new ArrayList<>(e.getDeepMembers(ElevatorRoom.class)));
        assertEquals(2, levels.size());
        for (ElevatorRoom r : levels) assertNotNull(e.getLevelData(r));
        assertFalse(rooms(d).contains(base));
    }

    // ---- helpers

    private static EgressRoom rect(MerlinData d, double x1, double y1, double x2, double y2, double z) {
        List<EgressRoom> before = rooms(d);
        TestApp.onEdt(() -> {
            RectBuilder b = new RectBuilder(d, null, new WorkingPlane(d));
            b.setZLoc(new UnitDouble(z, SI.METER));
            b.setP1(new Point2d(x1, y1), true);
            b.setP2(new Point2d(x2, y2), true);
            b.complete(null);
        });
        TestApp.sync();
        List<EgressRoom> after = rooms(d);
        after.removeAll(before);
        assertEquals(1, after.size(), "one new room");
        return after.get(0);
    }

    private static EgressDoor door(MerlinData d, double x, double y, double z) {
        List<EgressDoor> before = doors(d);
        TestApp.onEdt(() -> {
            DoorBuilder b = new DoorBuilder(d);
            b.setP1(new UnitPoint3D(x, y, z, SI.METER));
            assertTrue(b.isValidDoor(), "a door fits at " + x + "," + y);
            b.addDoor(null);
        });
        TestApp.sync();
        List<EgressDoor> after = doors(d);
        after.removeAll(before);
        assertEquals(1, after.size(), "one new door");
        return after.get(0);
    }


    private static void addFloor(MerlinData d, double z) {
        TestApp.run(new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                data.beginWrite();
                try {
                    NewFloor.createFloor(data, new UnitDouble(z, SI.METER), true, true);
                } finally {
                    data.endWrite();
                }
            }
        });
    }

    /** Makes the tool with the given tooltip current, as its toolbar button does, and returns its panel. */
    private static <T extends Component> T startTool(String tooltip, Class<T> panel) {
        ModelView mv = TestApp.get().getModelView();
        TestApp.onEdt(() -> {
            ToolManager tm = mv.getTools();
            for (Tool t : tm.getTools())
                if (tooltip.equals(tm.getProps(t).tooltip)) tm.getToolAction(t).setSelected(true);
        });
        TestApp.sync();
        T p = TestApp.onEdt(() -> TestApp.find(mv.getToolPropsPanel(), panel, c -> true));
        assertNotNull(p, tooltip + " panel");
        return p;
    }

    /** The control that follows the label with the given text. */
    private static JComponent field(Container root, String label) {
        JLabel l = TestApp.find(root, JLabel.class, c -> label.equals(c.getText()));
        assertNotNull(l, label);
        Container parent = l.getParent();
        List<Component> cs = Arrays.asList(parent.getComponents());
        for (int i = cs.indexOf(l) + 1; i < cs.size(); i++)
            if (cs.get(i) instanceof JTextField || cs.get(i) instanceof JComboBox) return (JComponent) cs.get(i);
        throw new AssertionError("no field after " + label);
    }

    /** Enters a value as typing does: the value, then the key release the panels listen for. */
    @SuppressWarnings("unchecked")
    private static void type(JComponent f, Object value) {
        ((guiFormattedFld<Object>) f).setValue(value);
        KeyEvent k = new KeyEvent(f, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0');
        for (KeyListener l : f.getKeyListeners()) l.keyReleased(k);
    }

    private static void select(MerlinData d, Object... objs) {
        TestApp.run(new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                data.beginWrite();
                try {
                    data.selection.set(objs);
                } finally {
                    data.endWrite();
                }
            }
        });
    }

    private static List<EgressRoom> rooms(MerlinData d) {
        return TestApp.onEdt(() -> new ArrayList<>(d.floors.getDeepMembers(EgressRoom.class)));
    }

    private static List<EgressDoor> doors(MerlinData d) {
        return TestApp.onEdt(() -> new ArrayList<>(d.floors.getDeepMembers(EgressDoor.class)));
    }
}
