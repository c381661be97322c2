/*
 * Runs geometry-editing actions and property panels end to end against a live application: each
 * test starts from TestApp.fresh data, builds rooms, doors or stairs with Build, selects them,
 * then fires an action's UI hook or drives a tool panel through its Swing controls, syncs, and
 * asserts on the model. The helpers find controls by label text among a label's siblings, fake
 * typing, Enter and key releases, and send mouse events to the 3D view's render component. Modal
 * dialogs are answered from background threads that poll for a window with a given title. Such an
 * answer is always set up before the action that opens the dialog is fired. Swing state is read
 * and written through TestApp.onEdt.
 */
package merlin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.TextAction;
import javax.vecmath.Point3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.TestApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CloseGapsAction;
import merlin.actions.CreateElevator;
import merlin.actions.MakeDoorsOneway;
import merlin.actions.SetZAction;
import merlin.actions.Undo;
import merlin.actions.geomops.MergeGeom;
import merlin.actions.geomops.SeparateGeom;
import merlin.builders.CorridorBuilder;
import merlin.builders.StairBuilder;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.Geometry;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.NewElevatorDlg;
import merlin.gui.SetZDialog;
import merlin.gui.value.DefaultVarEditorPnl;
import merlin.mv.ModelView;
import merlin.mv.gui.HandleManipPanel;
import merlin.mv.gui.MirrorPanel;
import merlin.mv.gui.RotatePanel;
import merlin.mv.gui.TranslatePanel;
import merlin.unitsystem.SIUS;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.gui.tool.ToolManager;
import thunderheadeng.units.UnitDouble;

/** Geometry editing jobs: handles, copy/move, rotate, mirror, set Z, merge, separate, close gaps, one-way doors, elevators, component properties. */
class GeomEditJobsTest {

    // ---- merge

    @Test
    void mergeTwoTouchingRoomsKeepsTheirDoors() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        EgressRoom b = Build.room(d, 4, 0, 8, 4, 0);
        // The doors sit at x=4, on the edge the rooms share, and at x=0, on a's outer edge; the
        // assertions treat the second one as an exit.
        EgressDoor inner = Build.door(d, 4, 2, 0);
        EgressDoor exit = Build.door(d, 0, 2, 0);
        Build.select(d, a, b);
        TestApp.fire(MergeGeom.UI_HOOK);
        List<EgressRoom> rooms = rooms(d);
        assertEquals(1, rooms.size());
        EgressRoom merged = rooms.get(0);
        // 32 is the two 4 by 4 rooms together; the single face shows the union became one polygon
        // rather than two parts kept side by side.
        assertEquals(32, merged.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
        assertEquals(1, merged.getModel().getFaces().size());
        // Both door objects must still be in the model after the merge, not replaced by new ones.
        assertEquals(2, doors(d).size());
        assertTrue(doors(d).containsAll(Arrays.asList(inner, exit)));
        assertTrue(exit.isExit());
        // An exit has only one room side set; whichever side it is must now point at the merged
        // room.
        assertSame(merged, exit.getRoom1() != null ? exit.getRoom1() : exit.getRoom2());
    }

    @Test
    void mergeRefusesRoomsThatDoNotTouch() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        // b starts at x=6, leaving a 2 m gap after a's edge at x=4, so the rooms do not touch.
        EgressRoom b = Build.room(d, 6, 0, 10, 4, 0);
        Build.select(d, a, b);
        TestApp.fire(MergeGeom.UI_HOOK);
        List<EgressRoom> rooms = rooms(d);
        assertEquals(2, rooms.size());
        // A refused merge leaves the very same two room objects in place.
        assertTrue(rooms.containsAll(Arrays.asList(a, b)));
    }

    // ---- separate

    @Test
    void separateSplitsARoomWithTwoDisjointParts() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        EgressRoom b = Build.room(d, 6, 0, 10, 4, 0);
        // Builds one room whose model holds two disjoint squares: a's model is cloned, b's is
        // merged into the copy, and b is removed. The edit sits between beginWrite and endWrite,
        // and the finally block ends the write even if a step throws.
        TestApp.run(new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                data.beginWrite();
                try {
                    Model m = (Model) a.getModel().clone();
                    m.merge(b.getModel());
                    a.setModel(m);
                    ((Composite<?>) data.hierarchy.getParent(b)).remove(b);
                    // The selection must be a so that SeparateGeom acts on it.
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
        // Each separated part is one of the original 4 by 4 squares, so 16 square meters.
        for (EgressRoom r : rooms) assertEquals(16, r.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
    }


    // ---- handles

    @Test
    void handlePanelTypedCoordinatesCommitAVertexMove() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        Build.select(d, a);
        Build.sep(); // the Select/Edit tool
        ModelView mv = TestApp.get().getModelView();
        TestApp.onEdt(() -> {
            // The corner (4,4,0) is turned into screen coordinates so that the press lands on that
            // vertex's handle.
            Point3d at = mv.getMainView().worldToScreen(new Point3d(4, 4, 0));
            mouse(MouseEvent.MOUSE_PRESSED, at, 0);
            // The release comes 10 ms later at the same point with no drag between, so the gesture
            // is a click and not a move.
            mouse(MouseEvent.MOUSE_RELEASED, at, 10);
        });
        assertTrue(mv.getManipMgr().isManipulating(), "a press on the corner handle starts editing it");
        // The first HandleManipPanel found under the tool properties panel is taken.
        HandleManipPanel pnl = TestApp.onEdt(() -> TestApp.find(mv.getToolPropsPanel(), HandleManipPanel.class, p -> true));
        assertNotNull(pnl, "the handle panel replaces the tool properties");
        TestApp.onEdt(() -> {
            // X=6 moves the picked vertex from (4,4) to (6,4).
            type(field(pnl, "X:"), new UnitDouble(6, SI.METER));
            TestApp.click(pnl, "Commit");
        });
        TestApp.sync();
        EgressRoom r = rooms(d).get(0);
        // The vertex edit must change the existing room object, not swap in a new one.
        assertSame(a, r);
        // (0,0) (4,0) (6,4) (0,4): 4*4 + 2*4/2
        assertEquals(20, r.getArea().getValue(Geometry.AREA_UNIT), 1e-6);
    }

    @Test
    void handleDraggedWithTheMouseMovesARoomVertex() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        Build.select(d, a);
        Build.sep(); // the Select/Edit tool
        ModelView mv = TestApp.get().getModelView();
        TestApp.onEdt(() -> {
            Point3d from = mv.getMainView().worldToScreen(new Point3d(4, 4, 0));
            Point3d to = mv.getMainView().worldToScreen(new Point3d(6, 4, 0));
            mouse(MouseEvent.MOUSE_PRESSED, from, 0);
            // Dragging moves the corner from (4,4) to (6,4), the same shape the typed-coordinate
            // test gets.
            mouse(MouseEvent.MOUSE_DRAGGED, to, 50);
            mouse(MouseEvent.MOUSE_RELEASED, to, 100);
        });
        TestApp.sync();
        // The tolerance is 0.05 rather than 1e-6 because the mouse helper rounds screen points to
        // whole pixels, so the drop point is only near (6,4).
        assertEquals(20, rooms(d).get(0).getArea().getValue(Geometry.AREA_UNIT), 0.05);
    }

    // ---- copy/move

    @Test
    void copyMoveToolMakesCopiesAlongTheMoveVector() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 2, 2, 0);
        Build.select(d, a);
        // Starts the tool by its tooltip text and gets its TranslatePanel.
        TranslatePanel pnl = startTool("Copy/Move Objects", TranslatePanel.class);
        TestApp.onEdt(() -> {
            TestApp.click(pnl, "Copy Mode");
            type(field(pnl, "Copies:"), 2);
            // Two copies with a 3 m X step give rooms at x=3 and x=6, next to the original at 0.
            type(field(pnl, "Move X:"), new UnitDouble(3, SI.METER));
            TestApp.click(pnl, "Copy/Move");
        });
        TestApp.sync();
        List<Double> xs = new ArrayList<>();
        // Min X is rounded to three decimals to absorb floating error; the list is sorted because
        // the order of getDeepMembers is not relied on.
        for (EgressRoom r : rooms(d)) xs.add(Math.rint(r.getBounds().getMinX() * 1000) / 1000);
        xs.sort(null);
        assertEquals(Arrays.asList(0.0, 3.0, 6.0), xs);
    }

    // ---- rotate

    @Test
    void rotateToolTurnsTheSelectionAboutTheBase() {
        MerlinData d = TestApp.fresh();
        // The room spans x 1..3 and y 0..1.
        EgressRoom a = Build.room(d, 1, 0, 3, 1, 0);
        Build.select(d, a);
        RotatePanel pnl = startTool("Rotate Objects", RotatePanel.class);
        TestApp.onEdt(() -> {
            type(field(pnl, "Rotate Base X:"), new UnitDouble(0, SI.METER));
            type(field(pnl, "Rotate Base Y:"), new UnitDouble(0, SI.METER));
            type(field(pnl, "Rotate Base Z:"), new UnitDouble(0, SI.METER));
            // A 90 degree turn about the origin maps (x,y) to (-y,x): corner (1,0) goes to (0,1)
            // and (3,1) goes to (-1,3), giving x -1..0 and y 1..3 as asserted.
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

    // ---- mirror

    @Test
    void mirrorToolCopiesTheSelectionAcrossThePlane() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 1, 0, 3, 1, 0);
        Build.select(d, a);
        MirrorPanel pnl = startTool("Mirror Objects", MirrorPanel.class);
        TestApp.onEdt(() -> {
            TestApp.click(pnl, "Copy Mode");
            TestApp.click(pnl, "Axis-aligned");
            JComboBox<?> axis = TestApp.find(pnl, JComboBox.class, c -> true);
            // The first axis item is chosen; the assertions show it mirrors across a plane of
            // constant x.
            axis.setSelectedItem(axis.getItemAt(0));
            // The "=" label sits in front of the plane's position; 0 puts the plane at x=0, so the
            // copy of x 1..3 lands at -3..-1.
            type(field(pnl, "="), new UnitDouble(0, SI.METER));
            TestApp.click(pnl, "Copy/Mirror");
        });
        TestApp.sync();
        List<Double> xs = new ArrayList<>();
        for (EgressRoom r : rooms(d)) xs.add(Math.rint(r.getBounds().getMinX() * 1000) / 1000);
        xs.sort(null);
        // The original keeps min X 1 and the mirrored copy has min X -3.
        assertEquals(Arrays.asList(-3.0, 1.0), xs);
    }

    // ---- set Z

    @Test
    void setZMovesObjectsAbsoluteThenRelative() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 2, 2, 0);
        Build.select(d, a);
        // Absolute mode puts the room's min Z at 2.
        setZ(2, true);
        assertEquals(2, rooms(d).get(0).getBounds().getMinZ(), 1e-6);
        // The room is looked up and selected again before the relative move.
        Build.select(d, rooms(d).get(0));
        // Relative mode adds 0.5 to the current min Z of 2, giving 2.5.
        setZ(0.5, false);
        assertEquals(2.5, rooms(d).get(0).getBounds().getMinZ(), 1e-6);
    }

    private static void setZ(double z, boolean absolute) {
        // The dialog is waited for by polling, since it is not assumed to be on screen when fire
        // returns.
        TestApp.fire(SetZAction.UI_HOOK);
        TestApp.waitFor(() -> TestApp.findWindow(SetZDialog.class, w -> true) != null, "the Set Z dialog");
        TestApp.onEdt(() -> {
            SetZDialog dlg = TestApp.findWindow(SetZDialog.class, w -> true);
            // The first MerlinUDF in the dialog is the Z field.
            TestApp.find(dlg, MerlinUDF.class, f -> true).setValue(new UnitDouble(z, SI.METER));
            TestApp.click(dlg, absolute ? "Absolute" : "Relative");
            TestApp.click(dlg, "OK");
        });
        TestApp.sync();
    }

    // ---- close gaps

    @Test
    void closeGapsSplitsARoomAcrossANarrowNeck() {
        // Two 4 by 4 rooms are joined by a 1 by 0.1 neck (x 4..5, y 1.95..2.05), so the merge
        // gives one room of 32.1 square meters.
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        EgressRoom neck = Build.room(d, 4, 1.95, 5, 2.05, 0);
        EgressRoom b = Build.room(d, 5, 0, 9, 4, 0);
        Build.select(d, a, neck, b);
        TestApp.fire(MergeGeom.UI_HOOK);
        assertEquals(1, rooms(d).size());
        Build.select(d, rooms(d).get(0));
        // The OK answer for the Close Gaps dialog is set up before the action is fired.
        answer("Close Gaps", dlg -> TestApp.click(dlg, "OK"));
        TestApp.fire(CloseGapsAction.UI_HOOK);
        List<Double> areas = new ArrayList<>();
        for (EgressRoom r : rooms(d)) areas.add(Math.rint(r.getArea().getValue(Geometry.AREA_UNIT) * 1000) / 1000);
        areas.sort(null);
        // Closing the gaps cuts the neck off, leaving 0.1, 16 and 16 square meters.
        assertEquals(Arrays.asList(0.1, 16.0, 16.0), areas);
    }

    // ---- one-way doors

    @Test
    void makeDoorsOnewaySetsTheDirectionOfDoorsLeavingTheSelection() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        // b is not selected, so the door at x=4 leads out of the selection.
        Build.room(d, 4, 0, 8, 4, 0);
        EgressDoor inner = Build.door(d, 4, 2, 0);
        Build.select(d, a);
        // The OK answer for the options dialog is set up before the action is fired.
        answer("Make Doors Oneway", dlg -> TestApp.click(dlg, "OK"));
        TestApp.fire(MakeDoorsOneway.UI_HOOK);
        // exit only from a (x 0..4) through the door at x=4: travel towards +X
        assertEquals(EgressDoorDir.EAST, inner.getProperty(IEgressConnector.TRAVEL_DIR));
    }


    @Test
    void makeDoorsOnewayRefusesASelectionWithoutDoorsToTheOutside() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        EgressRoom b = Build.room(d, 4, 0, 8, 4, 0);
        // With both rooms selected, the only door joins two selected rooms, so no door leads out
        // of the selection.
        EgressDoor inner = Build.door(d, 4, 2, 0);
        Build.select(d, a, b);
        AtomicReference<String> told = new AtomicReference<>();
        // Any JDialog is answered here; its title is kept so the test can check which refusal was
        // shown.
        TestApp.answer(JDialog.class, dlg -> {
            told.set(dlg.getTitle());
            TestApp.choose(dlg, JOptionPane.OK_OPTION);
        });
        TestApp.fire(MakeDoorsOneway.UI_HOOK);
        assertEquals("Cannot Make Oneway", told.get());
        // A refused action leaves the door open to travel in every direction.
        assertEquals(EgressDoorDir.ALL, inner.getProperty(IEgressConnector.TRAVEL_DIR));
    }

    // ---- elevator

    @Test
    void createElevatorThroughTwoFloors() {
        MerlinData d = TestApp.fresh();
        Build.room(d, 0, 0, 10, 4, 0);
        // The 2 by 2 base room at x 10..12 becomes the elevator shaft; the door at x=10 joins it
        // to the large room on the ground floor.
        EgressRoom base = Build.room(d, 10, 0, 12, 2, 0);
        Build.door(d, 10, 1, 0);
        // A second floor at 3 m, with its own room, gives the elevator a level to reach.
        Build.floor(d, 3);
        Build.room(d, 0, 0, 10, 4, 3);
        Elevator e = Build.createElevator(d, base);
        List<ElevatorRoom> levels = TestApp.onEdt(() -> new ArrayList<>(e.getDeepMembers(ElevatorRoom.class)));
        assertEquals(2, levels.size());
        // Each of the two elevator levels must carry level data.
        for (ElevatorRoom r : levels) assertNotNull(e.getLevelData(r));
        // The base room stops being an ordinary room once the elevator is created.
        assertFalse(rooms(d).contains(base));

        Build.select(d, e);
        Container sep = Build.sep();
        // The load is entered in the unit system's unit 9, the same unit the assertion reads back
        // in.
        TestApp.onEdt(() -> enter(field(sep, "Nominal Load:"), SIUS.newud(12, 9)));
        // Syncing after each entry lets that edit finish before the next field is looked up in the
        // panel.
        TestApp.sync();
        TestApp.onEdt(() -> enter(field(sep, "Open Delay:"), new UnitDouble(3, SI.SECOND)));
        TestApp.sync();
        assertEquals(12, e.getNominalLoad().getValue(SIUS.unit(9)), 1e-6);
        assertEquals(3, e.getOpenDelay().getValue(SI.SECOND), 1e-6);
    }

    @Test
    void createElevatorRefusesOneFloorForTopAndBottom() {
        MerlinData d = TestApp.fresh();
        Build.room(d, 0, 0, 10, 4, 0);
        EgressRoom base = Build.room(d, 10, 0, 12, 2, 0);
        Build.door(d, 10, 1, 0);
        // With only the ground floor present, both floor choices below must be the same floor.
        Floor ground = TestApp.onEdt(() -> d.activeFloor());
        Build.select(d, base);
        AtomicReference<String> refusal = new AtomicReference<>();
        TestApp.answer(NewElevatorDlg.class, dlg -> {
            List<BasicFloorComboBox> floors = new ArrayList<>();
            collect(dlg, BasicFloorComboBox.class, floors);
            // Every floor combo box in the dialog, top and bottom alike, is set to the ground
            // floor.
            for (BasicFloorComboBox cb : floors) cb.setSelectedItem(ground);
            // The "Invalid Entry" message is answered from a separate thread started before OK is
            // clicked, so it can be read and dismissed while the click is still in progress.
            Thread msg = new Thread(() -> {
                TestApp.waitFor(() -> optionPane("Invalid Entry") != null, "the refusal");
                TestApp.onEdt(() -> {
                    JDialog m = optionPane("Invalid Entry");
                    refusal.set(TestApp.find(m, JOptionPane.class, p -> true).getMessage().toString());
                    TestApp.choose(m, JOptionPane.OK_OPTION);
                });
            });
            msg.start();
            dlg.getButton(guiDialog.OK).doClick();
            // The refusal keeps the dialog open; Cancel then closes it without creating anything.
            assertTrue(dlg.isShowing(), "OK refused");
            dlg.getButton(guiDialog.CANCEL).doClick();
        });
        TestApp.fire(CreateElevator.UI_HOOK);
        assertEquals("The top floor must be above the bottom floor.", refusal.get());
        // No elevator may exist and the base room must still be a plain room.
        assertTrue(TestApp.onEdt(() -> d.elevators.getDeepMembers(Elevator.class).isEmpty()));
        assertTrue(rooms(d).contains(base));
    }

    private static JDialog optionPane(String title) {
        // Returns the dialog whose title equals the text, or null when there is none, which is
        // what the waitFor in the elevator test polls on.
        return TestApp.findWindow(JDialog.class, w -> title.equals(w.getTitle()));
    }

    /**
     * Walks the tree depth first and adds every match, nested ones too; a matching container is
     * added and then searched as well.
     */
    private static <T extends Component> void collect(Container root, Class<T> type, List<T> out) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            if (c instanceof Container) collect((Container) c, type, out);
        }
    }


    // ---- egress-component properties

    @Test
    void doorPropertiesThroughThePropertyPanel() {
        MerlinData d = TestApp.fresh();
        Build.room(d, 0, 0, 4, 4, 0);
        Build.room(d, 4, 0, 8, 4, 0);
        // The door sits at x=4, between the two rooms.
        EgressDoor dr = Build.door(d, 4, 2, 0);
        Build.select(d, dr);
        Container sep = Build.sep();
        TestApp.onEdt(() -> enter(field(sep, "Width:"), new UnitDouble(0.5, SI.METER)));
        TestApp.sync();
        assertEquals(0.5, dr.getWidth(), 1e-6);

        // The Flowrate label is a button; clicking it turns on an override, after which the door
        // has its own flow rate.
        TestApp.onEdt(() -> ((AbstractButton) label(sep, "Flowrate:")).doClick());
        TestApp.sync();
        assertNotNull(dr.getFlowrate(), "flow rate overridden");
        TestApp.onEdt(() -> {
            JComboBox<?> flow = (JComboBox<?>) field(sep, "Flowrate:");
            // The flow rate is typed into the combo box's editor text field, in unit system unit
            // 13.
            JTextField ed = (JTextField) flow.getEditor().getEditorComponent();
            enter(ed, SIUS.newud(0.8, 13));
        });
        TestApp.sync();
        // The message shows the actual flow rate object if it is not a Limited one.
        assertTrue(dr.getFlowrate() instanceof IEgressFlowrate.Limited, String.valueOf(dr.getFlowrate()));
        assertEquals(0.8, ((IEgressFlowrate.Limited) dr.getFlowrate()).maxVal.getValue(SIUS.unit(13)), 1e-6);

        TestApp.onEdt(() -> ((JComboBox<?>) field(sep, "One-way:")).setSelectedItem(EgressDoorDir.WEST));
        TestApp.sync();
        assertEquals(EgressDoorDir.WEST, dr.getProperty(IEgressConnector.TRAVEL_DIR));

        // One undo reverts only the last edit: the direction goes back to every direction while
        // the earlier width of 0.5 stays, so each property change is its own undo step.
        TestApp.fire(Undo.UI_HOOK_UNDO);
        assertEquals(EgressDoorDir.ALL, dr.getProperty(IEgressConnector.TRAVEL_DIR));
        assertEquals(0.5, dr.getWidth(), 1e-6);
    }


    @Test
    void doorOpenCloseTimesThroughThePropertyPanel() {
        MerlinData d = TestApp.fresh();
        Build.room(d, 0, 0, 4, 4, 0);
        // The door sits on the single room's edge at x=4.
        EgressDoor dr = Build.door(d, 4, 2, 0);
        Build.select(d, dr);
        Container sep = Build.sep();
        answer("Edit Door State", dlg -> {
            DefaultVarEditorPnl<?> p = TestApp.find(dlg, DefaultVarEditorPnl.class, c -> true);
            ((JComboBox<?>) field(p, "Initial Value:")).setSelectedItem(Boolean.FALSE);
            JTable t = TestApp.find(p, JTable.class, c -> true);
            JComboBox<?> opts = (JComboBox<?>) ((DefaultCellEditor) t.getColumnModel().getColumn(1).getCellEditor()).getComponent();
            // The timed row is filled through the table model rather than by editing cells: 10 s
            // in column 0 and the first option of column 1's combo editor in column 1.
            t.getModel().setValueAt(new UnitDouble(10, SI.SECOND), 0, 0);
            t.getModel().setValueAt(opts.getItemAt(0), 0, 1);
            dlg.getButton(guiDialog.OK).doClick();
        });
        // The State button is the first HTMLBtn after the "State:" label.
        TestApp.onEdt(() -> ((AbstractButton) next(sep, "State:", HTMLBtn.class)).doClick());
        TestApp.sync();
        IVariant<Boolean> state = dr.getState();
        assertEquals(Boolean.FALSE, VariantUtil.getInitialValue(state));
        List<DiscreteVariant.Entry<Boolean>> timed = VariantUtil.getDiscreteValues(state, false);
        assertEquals(1, timed.size());
        assertEquals(10, timed.get(0).t.getValue(SI.SECOND), 1e-9);
        // The first option in the table's combo is the TRUE state, so the door opens at 10 s.
        assertEquals(Boolean.TRUE, timed.get(0).val);
    }

    @Test
    void roomSpeedModifierThroughThePropertyPanel() {
        MerlinData d = TestApp.fresh();
        EgressRoom a = Build.room(d, 0, 0, 4, 4, 0);
        Build.select(d, a);
        Container sep = Build.sep();
        answer("Edit Speed Modifier", dlg -> {
            DefaultVarEditorPnl<?> p = TestApp.find(dlg, DefaultVarEditorPnl.class, c -> true);
            // 0.5 with Unit.ONE is a plain number with no unit.
            type(field(p, "Initial Value:"), new UnitDouble(0.5, Unit.ONE));
            dlg.getButton(guiDialog.OK).doClick();
        });
        // The speed modifier button is found with no label: it is the showing HTMLBtn whose parent
        // uses a CardLayout.
        TestApp.onEdt(() -> TestApp.find(sep, HTMLBtn.class, b -> b.isShowing() && b.getParent().getLayout() instanceof CardLayout).doClick());
        TestApp.sync();
        SpeedModifier m = a.getSpeedModifier();
        // A unitless value gives a FACTOR modifier.
        assertEquals(SpeedModifier.Type.FACTOR, m.type);
        assertEquals(0.5, VariantUtil.getInitialValue(m.value).getValueNoUnit(), 1e-9);
    }


    @Test
    void stairPropertiesThroughThePropertyPanel() {
        MerlinData d = TestApp.fresh();
        Build.room(d, 0, 0, 4, 4, 0);
        // The second room is 2 m up, so the stair has to climb from z=0 to z=2.
        Build.room(d, 8, 0, 12, 4, 2);
        EgressStair st = stair(d, new Point3d(4, 1, 0), new Point3d(8, 1, 2));
        Build.select(d, st);
        Container sep = Build.sep();
        TestApp.onEdt(() -> enter(field(sep, "Width:"), new UnitDouble(1.5, SI.METER)));
        TestApp.sync();
        assertEquals(1.5, st.getWidth().getValue(SI.METER), 1e-6);
        TestApp.onEdt(() -> enter(field(sep, "Riser:"), new UnitDouble(0.2, SI.METER)));
        TestApp.sync();
        TestApp.onEdt(() -> enter(field(sep, "Tread:"), new UnitDouble(0.3, SI.METER)));
        TestApp.sync();
        // Riser and tread read back as the stair's tread rise and tread run.
        assertEquals(0.2, st.getTreadRise().getValue(SI.METER), 1e-6);
        assertEquals(0.3, st.getTreadRun().getValue(SI.METER), 1e-6);

        // The answer for the top door dialog must be set up before the button that opens it is
        // clicked.
        answer("Top Door Properties", dlg -> {
            enter(field(dlg, "Width:"), new UnitDouble(0.8, SI.METER));
            dlg.getButton(guiDialog.OK).doClick();
        });
        TestApp.onEdt(() -> next(sep, "Top Door:", HTMLBtn.class).doClick());
        TestApp.sync();
        TestApp.sync();
        // The dialog's width edit has to reach the stair's top door object.
        assertEquals(0.8, st.getTopDoor().getWidth().getValue(SI.METER), 1e-6);
    }

    // ---- helpers

    /** A stair between the edges at p1 and p2, as the two-point stair tool builds it. */
    private static EgressStair stair(MerlinData d, Point3d p1, Point3d p2) {
        TestApp.onEdt(() -> {
            // Uses the builder in two-point mode, the same path the two-point stair tool takes.
            StairBuilder b = new StairBuilder(d, CorridorBuilder.Mode.TWO_POINT);
            b.setPoint(0, p1, true);
            // Point 0 is committed before point 2 is set; isValid must hold before finish builds
            // the stair.
            b.commitLastPoint();
            b.setPoint(2, p2, true);
            assertTrue(b.isValid(), "a stair fits");
            b.finish(null);
        });
        TestApp.sync();
        // Stairs are collected from all floors, and exactly one is expected.
        List<EgressStair> st = TestApp.onEdt(() -> new ArrayList<>(d.floors.getDeepMembers(EgressStair.class)));
        assertEquals(1, st.size());
        return st.get(0);
    }


    /** A left-button mouse event on the 3D view at a screen point. */
    private static void mouse(int id, Point3d sc, long dt) {
        Component rc = TestApp.get().getModelView().getRenderComp();
        // Press and drag carry the left-button-down modifier; a release carries none, because the
        // button is up once the event occurs.
        int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        // A drag reports NOBUTTON and a click count of 0, since no button changes state during it;
        // press and release report BUTTON1 with count 1.
        int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        // The timestamp is now plus dt so that events in one gesture keep their order in time;
        // screen coordinates are rounded to whole pixels.
        rc.dispatchEvent(new MouseEvent(rc, id, System.currentTimeMillis() + dt, mods, (int) Math.round(sc.x), (int) Math.round(sc.y),
                id == MouseEvent.MOUSE_DRAGGED ? 0 : 1, false, button));
    }

    /** Makes the tool with the given tooltip current, as its toolbar button does, and returns its panel. */
    private static <T extends Component> T startTool(String tooltip, Class<T> panel) {
        ModelView mv = TestApp.get().getModelView();
        TestApp.onEdt(() -> {
            // Every tool whose tooltip matches is selected through its action, as a toolbar button
            // click would do.
            ToolManager tm = mv.getTools();
            for (Tool t : tm.getTools())
                if (tooltip.equals(tm.getProps(t).tooltip)) tm.getToolAction(t).setSelected(true);
        });
        TestApp.sync();
        // The first component of the asked type under the tool properties panel is returned; the
        // test fails if none is found.
        T p = TestApp.onEdt(() -> TestApp.find(mv.getToolPropsPanel(), panel, c -> true));
        assertNotNull(p, tooltip + " panel");
        return p;
    }

    /** The shown label or button with the given text. */
    private static JComponent label(Container root, String label) {
        // Only components on screen are matched, so a label on a hidden card cannot be picked; the
        // text must match exactly, on a JLabel or a button.
        JComponent l = TestApp.find(root, JComponent.class, c -> c.isShowing()
                && (c instanceof JLabel && label.equals(((JLabel) c).getText())
                    || c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())));
        assertNotNull(l, label);
        return l;
    }

    /** The first component of the given type after the label with the given text. */
    private static <T extends Component> T next(Container root, String label, Class<T> type) {
        JComponent l = label(root, label);
        // Only the label's siblings are searched, in their parent's order, beginning just after
        // the label.
        List<Component> cs = Arrays.asList(l.getParent().getComponents());
        for (int i = cs.indexOf(l) + 1; i < cs.size(); i++)
            if (type.isInstance(cs.get(i))) return type.cast(cs.get(i));
        // Finding no match fails the test instead of returning null.
        throw new AssertionError("no " + type.getSimpleName() + " after " + label);
    }

    /** The control that follows the label with the given text. */
    private static JComponent field(Container root, String label) {
        JComponent l = label(root, label);
        Container parent = l.getParent();
        // The control must come after its label in the same parent; the first text field or combo
        // box after it wins.
        List<Component> cs = Arrays.asList(parent.getComponents());
        for (int i = cs.indexOf(l) + 1; i < cs.size(); i++)
            if (cs.get(i) instanceof JTextField || cs.get(i) instanceof JComboBox) return (JComponent) cs.get(i);
        throw new AssertionError("no field after " + label);
    }

    /** Enters a value as typing does: the value, then the key release the panels listen for. */
    @SuppressWarnings("unchecked")
    private static void type(JComponent f, Object value) {
        // The field must be a guiFormattedFld, or the cast fails.
        retype((guiFormattedFld<Object>) f, value);
        KeyEvent k = new KeyEvent(f, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0');
        // Key listeners are called directly with the release event, so nothing depends on which
        // component has the focus.
        for (KeyListener l : f.getKeyListeners()) l.keyReleased(k);
    }


    /** Answers the next dialog with the given title, on another thread (as TestApp.answer). */
    private static void answer(String title, Consumer<guiDialog> answer) {
        // The thread polls until a guiDialog with the exact title is open, then runs the answer on
        // the EDT with that dialog.
        Thread t = new Thread(() -> {
            TestApp.waitFor(() -> TestApp.findWindow(guiDialog.class, w -> title.equals(w.getTitle())) != null, title);
            TestApp.onEdt(() -> answer.accept(TestApp.findWindow(guiDialog.class, w -> title.equals(w.getTitle()))));
        });
        // As a daemon thread, a wait for a dialog that never appears does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    /** Replaces the field's text by the value's text as the user's typing does. */
    private static void retype(guiFormattedFld<Object> f, Object value) {
        // setValue formats the value, and its text is read back as what a user would type.
        f.setValue(value);
        String text = f.getText();
        try {
            // Clearing and reinserting the whole text makes document listeners see a removal and
            // an insertion, as real typing causes.
            f.getDocument().remove(0, f.getDocument().getLength());
            f.getDocument().insertString(0, text, null);
        } catch (BadLocationException e) {
            // The offsets always lie in the document's range, so this is turned into a test
            // failure rather than handled.
            throw new AssertionError(e);
        }
    }

    /** Enters a value in a property field and presses Enter. */
    @SuppressWarnings("unchecked")
    private static void enter(JComponent f, Object value) {
        retype((guiFormattedFld<Object>) f, value);
        // Looks up the action bound to Enter in the field's own input map.
        Action a = f.getActionMap().get(f.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
        // A custom Enter binding is called directly; if the binding is missing or is a text
        // action, the field's action listeners get fired instead.
        if (a != null && !(a instanceof TextAction)) a.actionPerformed(new ActionEvent(f, ActionEvent.ACTION_PERFORMED, ""));
        else ((JTextField) f).postActionEvent(); // a text field's own Enter acts on the focused field
    }

    private static List<EgressRoom> rooms(MerlinData d) {
        // The copy is made on the EDT so callers can iterate it off the EDT; rooms on every floor
        // are included.
        return TestApp.onEdt(() -> new ArrayList<>(d.floors.getDeepMembers(EgressRoom.class)));
    }

    private static List<EgressDoor> doors(MerlinData d) {
        // Doors on every floor are included, copied on the EDT as in rooms.
        return TestApp.onEdt(() -> new ArrayList<>(d.floors.getDeepMembers(EgressDoor.class)));
    }
}
