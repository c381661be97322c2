/*
 * Drives the 3D view's drawing tools the way a user does. Each test starts an empty model through
 * TestApp.fresh, switches to the top view and chooses a tool by its toolbar tooltip. It then
 * either types into the tool panel's fields or sends mouse events at world points, which
 * Build.mouse projects to screen pixels of the main view. After each click, drag or Create,
 * TestApp.sync waits for the work queued, and the model is read back on the event thread under the
 * data's read lock to check counts, bounds, areas and links. Every test shares the one
 * application, so these tests leave the rectangle and polygon Z planes at 0 and the builder's
 * boolean op on Add.
 */
package merlin.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.TestApp;
import merlin.builders.PlanarGeomBuilder;
import merlin.builders.PolyBuilder;
import merlin.builders.RectBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressBlockage;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.tools.MerlinTool;
import merlin.mv.tools.NewBlockageTool;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.units.UnitDouble;

/** Drawing tools of the 3D view, driven by mouse events in the top view and by their panels' fields. */
class DrawingJobsTest {

    /** A press, drag and release in the top view add a room with the dragged corners. */
    @Test
    void rectangleRoomFromADragInTheTopView() {
        // fresh empties the model and makes the select tool current, but the tool panels keep
        // their settings, so the Z plane is typed here rather than assumed.
        MerlinData data = TestApp.fresh();
        topView();
        tool(RECT);
        type(field(panel(), "Z Plane:"), "0 m");
        // The room's bounds must come out as exactly the dragged corners: min (-2, -1, 0) and max
        // (1.5, 2, 0).
        drag(p(-2, -1, 0), p(1.5, 2, 0));
        List<EgressRoom> rooms = rooms(data);
        assertEquals(1, rooms.size());
        assertBounds(rooms.get(0).getBounds(), -2, -1, 1.5, 2, 0, 0);
    }

    /** The corners and the Z plane typed in the panel; a new room cuts the room it overlaps. */
    @Test
    void typedRectangleOnItsZPlaneCutsTheRoomItOverlaps() {
        MerlinData data = TestApp.fresh();
        typedRect(0, 0, 4, 4, 2.5);
        // The second rectangle overlaps x 2 to 4 of the first. The first is cut back to x 0 to 2,
        // with area 2 × 4 = 8, while the newer room keeps its whole 2 to 6 extent.
        typedRect(2, 0, 6, 4, 2.5);
        List<EgressRoom> rooms = rooms(data);
        assertEquals(2, rooms.size());
        assertBounds(rooms.get(0).getBounds(), 0, 0, 2, 4, 2.5, 2.5);
        assertBounds(rooms.get(1).getBounds(), 2, 0, 6, 4, 2.5, 2.5);
        assertEquals(8, area(rooms.get(0)), 1e-6);
        // The rectangle panel's Z plane outlives this test, so it goes back to 0 for later tests
        // that draw on the floor.
        type(field(panel(), "Z Plane:"), "0 m");
    }

    /** Clicked corners, then a right click closes the polygon; typed points through Add Point / Close Polygon. */
    @Test
    void polygonRoomFromClicksAndFromTypedPoints() {
        MerlinData data = TestApp.fresh();
        topView();
        tool(POLY);
        type(field(panel(), "Z Plane:"), "0 m");
        // The three clicked corners make the right triangle (-2,-2), (2,-2), (-2,2), with area 4 ×
        // 4 / 2 = 8; the right click at (0, 0) closes it.
        click(p(-2, -2, 0));
        click(p(2, -2, 0));
        click(p(-2, 2, 0));
        click(p(0, 0, 0), MouseEvent.BUTTON3);
        List<EgressRoom> rooms = rooms(data);
        assertEquals(1, rooms.size());
        assertBounds(rooms.get(0).getBounds(), -2, -2, 2, 2, 0, 0);
        assertEquals(8, area(rooms.get(0)), 1e-6);

        Container pnl = panel();
        // The typed points make a 2 × 1 rectangle, x 3 to 5 and y 0 to 1; each value is typed with
        // its unit, such as "3.0 m", before Add Point takes it.
        for (double[] xy : new double[][] {{3, 0}, {5, 0}, {5, 1}, {3, 1}}) {
            type(field(pnl, "X:"), xy[0] + " m");
            type(field(pnl, "Y:"), xy[1] + " m");
            TestApp.onEdt(() -> TestApp.click(pnl, "Add Point"));
        }
        // Only Close Polygon is followed by a sync, since the room is added then.
        TestApp.onEdt(() -> TestApp.click(pnl, "Close Polygon"));
        TestApp.sync();
        rooms = rooms(data);
        assertEquals(2, rooms.size());
        assertBounds(rooms.get(1).getBounds(), 3, 0, 5, 1, 0, 0);
    }

    /** The polygon tool's "Pick Z from Scene": a pick on a room sets the drawing plane to the room's Z, then the polygon tool is back. */
    @Test
    void pickZFromSceneTakesThePickedRoomsZ() {
        TestApp.fresh();
        // A room at z 1.5 gives the scene something to pick at a height other than the panel's Z
        // plane of 0.
        typedRect(-2, -2, 2, 2, 1.5);
        topView();
        Tool poly = tool(POLY);
        Container pnl = panel();
        type(field(pnl, "Z Plane:"), "0 m");
        TestApp.onEdt(() -> TestApp.click(pnl, "Pick Z from Scene"));
        TestApp.sync();
        // The pick is sent at the room's height, 1.5, so the projected screen point is that of a
        // point on the room.
        click(p(0.5, 0.5, 1.5));
        // The polygon tool's props() is its PolyBuilder, whose Z location is what the pick must
        // have changed.
        PolyBuilder builder = (PolyBuilder) ((MerlinTool<?>) poly).props();
        assertEquals(1.5, builder.getZLoc().getValue(Geometry.LENGTH_UNIT), 1e-6);
        assertSame(poly, mv().getTools().getCurrentTool());
        type(field(pnl, "Z Plane:"), "0 m");
    }

    /** PolyBuilder rejects fewer than three points: the right click cancels and nothing is added. */
    @Test
    void polygonWithTwoPointsIsCancelled() {
        MerlinData data = TestApp.fresh();
        topView();
        tool(POLY);
        click(p(-2, -2, 0));
        click(p(2, -2, 0));
        // The button is looked up on the event thread; with only two points it must be disabled.
        AbstractButton close = TestApp.onEdt(() -> TestApp.find(panel(), AbstractButton.class, b -> "Close Polygon".equals(b.getText())));
        assertFalse(close.isEnabled());
        // The right click then cancels: no room is added, and the builder's point list is emptied
        // for the next polygon.
        click(p(0, 0, 0), MouseEvent.BUTTON3);
        assertEquals(0, rooms(data).size());
        assertTrue(((PolyBuilder) ((MerlinTool<?>) mv().getTools().getCurrentTool()).props()).getPoints().isEmpty());
    }

    /**
     * The rectangle tool in Subtract mode (the builder's own switch: the room panels of
     * this program offer no Add/Subtract choice): the dragged area becomes a hole; points in the hole and outside
     * are not walkable, points of the ring are.
     */
    @Test
    void subtractModeCutsAHoleOutOfARoom() {
        MerlinData data = TestApp.fresh();
        typedRect(-2, -2, 2, 2, 0);
        topView();
        // Subtract mode is set on the rectangle tool's RectBuilder, reached through props(), on
        // the event thread like the builder's other state.
        RectBuilder builder = (RectBuilder) ((MerlinTool<?>) tool(RECT)).props();
        TestApp.onEdt(() -> builder.setBooleanOp(PlanarGeomBuilder.BO_SUB));
        try {
            drag(p(-1, -1, 0), p(1, 0.5, 0));
        } finally {
            // The builder outlives this test, so it goes back to Add even if the drag fails;
            // otherwise later rectangles would cut holes.
            TestApp.onEdt(() -> builder.setBooleanOp(PlanarGeomBuilder.BO_ADD));
        }
        List<EgressRoom> rooms = rooms(data);
        assertEquals(1, rooms.size());
        EgressRoom room = rooms.get(0);
        // The hole runs from (-1, -1) to (1, 0.5), giving 2 × 1.5 = 3 m² out of the 16 m² room;
        // the outer bounds stay the room's because the hole lies inside.
        assertEquals(16 - 3, area(room), 1e-6);
        assertBounds(room.getBounds(), -2, -2, 2, 2, 0, 0);
        // (0, 0) lies in the hole and (3, 0) beyond the room; (-1.5, 0) lies left of the hole and
        // (0, 1) above it, both on the remaining ring.
        assertFalse(walkable(room, 0, 0));
        assertTrue(walkable(room, -1.5, 0));
        assertTrue(walkable(room, 0, 1));
        assertFalse(walkable(room, 3, 0));
    }

    /** Two picks across a room split it along the line. */
    @Test
    void thinWallSplitsARoom() {
        MerlinData data = TestApp.fresh();
        typedRect(-2, -2, 2, 2, 0);
        topView();
        tool("Add a Thin Wall");
        // The picks lie on the bottom and top edges at x = 0.5, so the line crosses the whole
        // room; picked points are only as exact as a pixel, hence the PX tolerance.
        click(p(0.5, -2, 0));
        click(p(0.5, 2, 0));
        List<EgressRoom> rooms = rooms(data);
        assertEquals(2, rooms.size());
        rooms.sort((a, b) -> Double.compare(a.getBounds().getMinX(), b.getBounds().getMinX()));
        assertBounds(rooms.get(0).getBounds(), PX, -2, -2, 0.5, 2, 0, 0);
        assertBounds(rooms.get(1).getBounds(), PX, 0.5, -2, 2, 2, 0, 0);
        // The 2.5 × 4 and 1.5 × 4 halves must add up to the room's 16 m², wherever within a pixel
        // the split landed.
        assertEquals(16, area(rooms.get(0)) + area(rooms.get(1)), 1e-6);
    }

    /** A dragged wall with a typed thickness removes its footprint (right of the drawn line). */
    @Test
    void thickWallSubtractsItsFootprint() {
        MerlinData data = TestApp.fresh();
        typedRect(-2, -2, 2, 2, 0);
        topView();
        tool("Add a Thick Wall");
        type(field(panel(), "Z Plane:"), "0 m");
        type(field(panel(), "Thickness:"), "0.5 m");
        // The drag runs from above the room to below it, heading toward -y, so its right side is
        // -x. The 0.5 m footprint therefore removes x -0.5 to 0, leaving rooms at -2 to -0.5 and 0
        // to 2.
        drag(p(0, 2.5, 0), p(0, -2.5, 0));
        List<EgressRoom> rooms = rooms(data);
        assertEquals(2, rooms.size());
        rooms.sort((a, b) -> Double.compare(a.getBounds().getMinX(), b.getBounds().getMinX()));
        assertBounds(rooms.get(0).getBounds(), -2, -2, -0.5, 2, 0, 0);
        assertBounds(rooms.get(1).getBounds(), 0, -2, 2, 2, 0, 0);
    }

    /** A door on a shared edge joins the two rooms, on an outer edge it is an exit, away from edges nothing. */
    @Test
    void doorsJoinRoomsOrMakeExitsOnlyOnEdges() {
        MerlinData data = TestApp.fresh();
        typedRect(-2, -2, 0, 2, 0);
        typedRect(0, -2, 2, 2, 0);
        List<EgressRoom> rooms = rooms(data);
        topView();
        tool(DOOR);
        type(field(panel(), "Max Width:"), "1 m");
        // The click at (0, 0.5) lies on the shared edge x = 0. The door's bounds run from y 0.5 to
        // 1.5: it starts at the picked point and spans the typed Max Width of 1 m along the edge.
        click(p(0, 0.5, 0));
        List<EgressDoor> doors = doors(data);
        assertEquals(1, doors.size());
        EgressDoor shared = doors.get(0);
        assertFalse(shared.isExit());
        assertEquals(Set.of(rooms.get(0), rooms.get(1)), Set.of(shared.getRoom1(), shared.getRoom2()));
        assertEquals(1, shared.getWidth(), 1e-6);
        assertBounds(shared.getBounds(), PX, 0, 0.5, 0, 1.5, 0, 0);

        // tool() clicks only when the button isn't selected, so this re-chooses the door tool if
        // placing a door left it, and otherwise only checks that it is current.
        tool(DOOR);
        // (-2, -1) is on the left room's outer edge; the exit holds that room in whichever of its
        // two room slots is set.
        click(p(-2, -1, 0));
        doors = doors(data);
        assertEquals(2, doors.size());
        EgressDoor exit = doors.get(1);
        assertTrue(exit.isExit());
        assertSame(rooms.get(0), exit.getRoom1() != null ? exit.getRoom1() : exit.getRoom2());

        tool(DOOR);
        // (-1, 0.5) is inside the left room, away from every edge, so the door count stays at 2.
        click(p(-1, 0.5, 0));
        assertEquals(2, doors(data).size());
    }

    /** Stairs from one point on an edge (typed width, rise, run, step count) and between points on two edges join the floors. */
    @Test
    void stairsOnePointAndTwoPointJoinRoomsOnTwoFloors() {
        MerlinData data = TestApp.fresh();
        typedRect(8.2, 0, 12.2, 4, 3);
        typedRect(0, 0, 4, 4, 0);
        // The upper room was made first, so byZ orders the rooms with the lower floor at index 0.
        List<EgressRoom> rooms = byZ(rooms(data));
        topView();
        tool("Create stairs by choosing one point on an edge");
        Container pnl = panel();
        type(field(pnl, "Width:"), "1 m");
        type(field(pnl, "Tread Rise:"), "0.2 m");
        type(field(pnl, "Tread Run:"), "0.3 m");
        // The flight climbs 15 × 0.2 = 3 m, the upper room's Z. The gap from x 4 to 8.2 is 4.2 m,
        // which is 14 runs of 0.3 m, and the bounds below expect the stair to fill it.
        type(field(pnl, "Step Count:"), "15");
        // The click at (4, 1) on the lower room's right edge puts the stair's 1 m width at y 1 to
        // 2.
        click(p(4, 1, 0));
        List<EgressStair> stairs = all(data, EgressStair.class);
        assertEquals(1, stairs.size());
        EgressStair one = stairs.get(0);
        assertEquals(1, one.getWidth().getValue(Geometry.LENGTH_UNIT), 1e-6);
        assertEquals(0.2, one.getTreadRise().getValue(Geometry.LENGTH_UNIT), 1e-6);
        assertBounds(one.getBounds(), PX, 4, 1, 8.2, 2, 0, 3);
        assertJoins(one, rooms.get(0), rooms.get(1));

        tool("Create stairs between two edges by choosing a point on each");
        type(field(panel(), "Width:"), "1.5 m");
        click(p(4, 2.5, 0));
        // The second pick is sent at z 3, the upper room's height, so it projects onto that room's
        // edge; the stair then fills y 2.5 to 4 with its 1.5 m width.
        click(p(8.2, 2.5, 3));
        stairs = all(data, EgressStair.class);
        assertEquals(2, stairs.size());
        EgressStair two = stairs.get(1);
        assertEquals(1.5, two.getWidth().getValue(Geometry.LENGTH_UNIT), PX);
        assertBounds(two.getBounds(), PX, 4, 2.5, 8.2, 4, 0, 3);
        assertJoins(two, rooms.get(0), rooms.get(1));
    }

    /** Ramps from one point (typed incline and total rise) and between two edges join the floors. */
    @Test
    void rampsOnePointAndTwoPointJoinRoomsOnTwoFloors() {
        MerlinData data = TestApp.fresh();
        typedRect(8, 0, 12, 4, 1);
        typedRect(0, 0, 4, 4, 0);
        List<EgressRoom> rooms = byZ(rooms(data));
        topView();
        tool("Create a ramp by choosing one point on an edge");
        Container pnl = panel();
        type(field(pnl, "Width:"), "1 m");
        // The incline and total rise are labelled by buttons, not labels; each button is clicked
        // before the field that follows it is typed.
        TestApp.onEdt(() -> TestApp.click(pnl, "Incline (rise/run):"));
        type(field(pnl, "Incline (rise/run):"), "0.25");
        TestApp.onEdt(() -> TestApp.click(pnl, "Total Rise:"));
        // 1 m of rise at an incline of 0.25 needs a 4 m run, which is exactly the gap from x 4 to
        // 8 that the bounds check expects.
        type(field(pnl, "Total Rise:"), "1 m");
        click(p(4, 1, 0));
        List<EgressCorridor> ramps = all(data, EgressCorridor.class);
        assertEquals(1, ramps.size());
        // The ramp must be a plain EgressCorridor, not an instance of a subclass such as
        // EgressStair.
        assertSame(EgressCorridor.class, ramps.get(0).getClass());
        assertBounds(ramps.get(0).getBounds(), PX, 4, 1, 8, 2, 0, 1);
        assertJoins(ramps.get(0), rooms.get(0), rooms.get(1));

        tool("Create ramp between two edges by choosing a point on each");
        type(field(panel(), "Width:"), "1 m");
        click(p(4, 2.5, 0));
        // The second pick is at z 1, the upper room's height; the 1 m width gives bounds y 2.5 to
        // 3.5.
        click(p(8, 2.5, 1));
        ramps = all(data, EgressCorridor.class);
        assertEquals(2, ramps.size());
        assertBounds(ramps.get(1).getBounds(), PX, 4, 2.5, 8, 3.5, 0, 1);
        assertJoins(ramps.get(1), rooms.get(0), rooms.get(1));
    }

    /**
     * Clicked corners over a room and a right click add a blockage to it. The button is on the toolbar only
     * when the program started with -Dfp (MerlinApp.isFP() reads the property on each call, but the toolbar is made
     * once, when the ModelView is built); otherwise the tool's own action (registered either way) chooses it.
     */
    @Test
    void blockageOverARoom() {
        MerlinData data = TestApp.fresh();
        typedRect(-2, -2, 2, 2, 0);
        topView();
        AbstractButton b = TestApp.onEdt(() -> TestApp.find(mv().getMainPanel(), AbstractButton.class,
                x -> x.getAction() != null && "Add a Blockage".equals(x.getAction().getValue(Action.SHORT_DESCRIPTION))));
        assertEquals(MerlinApp.isFP(), b != null);
        if (b != null)
            tool("Add a Blockage");
        else
            TestApp.onEdt(() -> {
                // Without the button, the tool whose registered tooltip is "Add a Blockage" is
                // chosen by selecting its action.
                for (Tool t : mv().getTools().getTools())
                    if ("Add a Blockage".equals(mv().getTools().getProps(t).tooltip))
                        mv().getTools().getToolAction(t).setSelected(true);
            });
        assertTrue(mv().getTools().getCurrentTool() instanceof NewBlockageTool);
        // The four clicks trace a 2 × 2 square in the middle of the room, and the right click
        // closes it.
        click(p(-1, -1, 0));
        click(p(1, -1, 0));
        click(p(1, 1, 0));
        click(p(-1, 1, 0));
        click(p(0, 0, 0), MouseEvent.BUTTON3);
        List<EgressRoom> rooms = rooms(data);
        assertEquals(1, rooms.size());
        List<EgressBlockage> blockages = new ArrayList<>(rooms.get(0).getBlockages());
        assertEquals(1, blockages.size());
        assertSame(rooms.get(0), blockages.get(0).getRoom());
        double blocked = 0;
        // The blocked area is summed over the room's faces in the blockage's face group. It must
        // equal the square's 4 m² to within 8 × PX, one pixel along the square's 8 m perimeter.
        for (Face f : rooms.get(0).getModel().getFaces())
            if (f.partOfGroup(blockages.get(0).getFaceId()))
                blocked += f.getArea();
        assertEquals(4, blocked, 8 * PX);
        // The room's own area stays 16 m², so the blockage does not reduce it.
        assertEquals(16, area(rooms.get(0)), 1e-6);
    }

    /** Selection in the 3D view: a click with the select tool selects the room or occupant under the mouse; a dragged box selects all. */
    @Test
    void selectToolClickAndBoxSelectRoomsAndOccupants() {
        MerlinData data = TestApp.fresh();
        typedRect(0, 0, 4, 4, 0);
        typedRect(6, 0, 10, 4, 0);
        topView();
        tool("Add an Occupant");
        // Both occupants are placed in the left room, at x 1 and x 3.
        click(p(1, 2, 0));
        click(p(3, 2, 0));
        List<EgressAgent> agents = new ArrayList<>(data.agents.getDeepMembers(EgressAgent.class));
        assertEquals(2, agents.size());
        tool("Select/Edit Objects");
        // (7, 2) lies inside the right room only.
        click(p(7, 2, 0));
        List<EgressRoom> rooms = rooms(data);
        assertEquals(Set.of(rooms.get(1)), new HashSet<>(data.selection.<EgressRoom>getSelected(EgressRoom.class)));
        // The occupants are matched by position rather than list order; the one placed at x 3 is
        // the only one past x 2.
        EgressAgent right = agents.get(0).getLocation().x > 2 ? agents.get(0) : agents.get(1);
        click(p(3, 2, 0));
        // (3, 2) lies on both the occupant and the left room, but the whole selection must be the
        // occupant alone.
        assertEquals(Set.of(right), new HashSet<>(data.selection.<Object>getSelected(Object.class)), "the occupant under the mouse");
        // The box from (-1, -1) to (11, 5) encloses both rooms and both occupants, and all four
        // must end up selected.
        drag(p(-1, -1, 0), p(11, 5, 0));
        assertEquals(new HashSet<>(rooms), new HashSet<>(data.selection.<EgressRoom>getSelected(EgressRoom.class)));
        assertEquals(new HashSet<>(agents), new HashSet<>(data.selection.<EgressAgent>getSelected(EgressAgent.class)));
    }

    /** Picked points, then a right click: the program reports the total length. */
    @Test
    void measureReportsThePickedLength() {
        TestApp.fresh();
        topView();
        tool("Take a measurement");
        AtomicReference<String> msg = new AtomicReference<>();
        // The answer thread starts before the clicks so that it is already waiting when the
        // closing right click's message dialog shows; it records the message and answers OK.
        Thread answer = TestApp.answer(JDialog.class, d -> {
            msg.set(String.valueOf(TestApp.find(d, JOptionPane.class, x -> true).getMessage()));
            TestApp.choose(d, JOptionPane.OK_OPTION);
        });
        // The path runs from (-2, -2) to (2, -2), 4 m, then to (2, 1), 3 m, for 7 m in all; the
        // right click ends it without adding (0, 0).
        click(p(-2, -2, 0));
        click(p(2, -2, 0));
        click(p(2, 1, 0));
        click(p(0, 0, 0), MouseEvent.BUTTON3);
        TestApp.waitFor(() -> !answer.isAlive(), "the measurement message");
        // The number and unit are parsed from the message and converted to metres, so the check
        // holds in any displayed length unit; 2 × PX allows a pixel for each segment.
        Matcher m = Pattern.compile("Total measurement = ([0-9.]+) (\\S+)").matcher(String.valueOf(msg.get()));
        assertTrue(m.find(), msg.get());
        double metres = UnitDouble.convert(Double.parseDouble(m.group(1)), Unit.valueOf(m.group(2)), Geometry.LENGTH_UNIT);
        assertEquals(7, metres, 2 * PX);
    }

    // ---- helpers ----

    private static final String RECT = "Add a Rectangular Room";
    private static final String POLY = "Add a Polygonal Room";
    private static final String DOOR = "Add a New Door";

    /** About one pixel of the top view, in metres (the views here show a few metres on some 600 pixels). */
    private static final double PX = 0.02;

    private static Point3d p(double x, double y, double z) {
        return new Point3d(x, y, z);
    }

    /** A room through the rectangle tool's typed fields and its Create button. */
    private static void typedRect(double x1, double y1, double x2, double y2, double z) {
        // Everything goes through the panel, with no mouse events, so the corners are exactly the
        // typed values; one sync after Create waits for the room.
        tool(RECT);
        Container pnl = panel();
        type(field(pnl, "Z Plane:"), z + " m");
        type(field(pnl, "X1:"), x1 + " m");
        type(field(pnl, "Y1:"), y1 + " m");
        type(field(pnl, "X2:"), x2 + " m");
        type(field(pnl, "Y2:"), y2 + " m");
        TestApp.onEdt(() -> TestApp.click(pnl, "Create"));
        TestApp.sync();
    }

    /**
     * The read runs on the event thread between beginRead and endRead, and the results are copied
     * into a new list that callers may sort or filter.
     */
    private static <T> List<T> all(MerlinData data, Class<T> type) {
        return TestApp.onEdt(() -> {
            data.beginRead();
            try {
                List<T> rv = new ArrayList<>();
                for (T t : MerlinUtil.flatten(List.of(data.floors), type))
                    rv.add(t);
                return rv;
            } finally {
                data.endRead();
            }
        });
    }

    private static List<EgressRoom> rooms(MerlinData data) {
        List<EgressRoom> rv = all(data, EgressRoom.class);
        // Only objects whose class is exactly EgressRoom count; any instance of a subclass is
        // dropped.
        rv.removeIf(r -> r.getClass() != EgressRoom.class);
        return rv;
    }

    private static List<EgressRoom> byZ(List<EgressRoom> rooms) {
        // Sorts the given list in place by lowest Z, so index 0 is the lowest room.
        rooms.sort((a, b) -> Double.compare(a.getBounds().getMinZ(), b.getBounds().getMinZ()));
        return rooms;
    }

    private static List<EgressDoor> doors(MerlinData data) {
        return all(data, EgressDoor.class);
    }

    private static void assertJoins(EgressCorridor c, EgressRoom bottom, EgressRoom top) {
        // door1 must lie in the lower room and door2 in the upper one, compared by identity.
        assertSame(bottom, c.getDoor1().getRoom());
        assertSame(top, c.getDoor2().getRoom());
    }

    private static double area(EgressRoom room) {
        return room.getArea().getValue(Geometry.AREA_UNIT);
    }

    private static boolean walkable(EgressRoom room, double x, double y) {
        AABox b = room.getBounds();
        // The point is tested at the room's lowest Z, its floor level, since these rooms are drawn
        // on a single plane.
        return room.isWalkable(new Point3d(x, y, b.getMinZ()));
    }

    private static void assertBounds(AABox b, double x0, double y0, double x1, double y1, double z0, double z1) {
        assertBounds(b, 1e-6, x0, y0, x1, y1, z0, z1);
    }

    /** tol: PX where a point was picked along an edge, as the mouse is only as exact as its pixel. */
    private static void assertBounds(AABox b, double tol, double x0, double y0, double x1, double y1, double z0, double z1) {
        // Both arrays list the minimum x, y, z and then the maximum x, y, z, so the arguments are
        // reordered here; on failure the message shows the actual bounds.
        double[] want = {x0, y0, z0, x1, y1, z1};
        double[] got = {b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()};
        assertArrayEquals(want, got, tol, Arrays.toString(got));
    }

    private static ModelView mv() {
        return TestApp.get().getModelView();
    }

    private static void topView() {
        // Each step is synced, so the view has settled before any world point is projected to the
        // screen.
        AbstractButton b = TestApp.viewButton("Switch to the Top View");
        if (!b.isSelected())
            TestApp.onEdt(() -> b.doClick());
        TestApp.sync();
        TestApp.onEdt(() -> TestApp.viewButton("Reset All").doClick());
        TestApp.sync();
    }

    /** Chooses a tool through its toolbar button. */
    private static Tool tool(String tooltip) {
        // Clicking only an unselected button leaves an already current tool as it is; after the
        // sync the button must read as selected.
        AbstractButton b = TestApp.viewButton(tooltip);
        if (!b.isSelected())
            TestApp.onEdt(() -> b.doClick());
        TestApp.sync();
        Tool t = mv().getTools().getCurrentTool();
        assertTrue(b.isSelected(), tooltip + " current");
        return t;
    }

    /** The current tool's panel. */
    private static Container panel() {
        // The panel is read on the event thread each time, so it is the panel of whichever tool is
        // current at that moment.
        return TestApp.onEdt(() -> (Container) mv().getToolPropsPanel().getEditor().getComponent());
    }

    /** Types into a field as the user does: the text, then a key release, which the panels take as an edit. */
    private static void type(JTextField f, String text) {
        TestApp.onEdt(() -> {
            f.setText(text);
            // dispatchEvent runs the panel's key listeners before it returns, so the edit has been
            // handled when type returns.
            f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED));
        });
    }

    /** The text field that follows the label or button with this text. */
    private static JTextField field(Container root, String label) {
        JTextField f = TestApp.onEdt(() -> {
            List<Component> all = new ArrayList<>();
            collect(root, Component.class, all);
            // Once the label or button is passed, the first showing text field after it in
            // collect's depth-first order is returned, even if other components come between.
            boolean seen = false;
            for (Component c : all) {
                if (seen && c instanceof JTextField && c.isShowing())
                    return (JTextField) c;
                if (c.isShowing() && (c instanceof JLabel && label.equals(((JLabel) c).getText())
                        || c instanceof AbstractButton && label.equals(((AbstractButton) c).getText())))
                    seen = true;
            }
            // null when no showing field follows a matching label; assertNotNull then fails with
            // the label's text.
            return null;
        });
        assertNotNull(f, label);
        return f;
    }

    private static <T> void collect(Container c, Class<T> type, Collection<T> out) {
        for (Component k : c.getComponents()) {
            // Each component is added before its children, which gives the reading order that
            // field() relies on.
            if (type.isInstance(k))
                out.add(type.cast(k));
            if (k instanceof Container)
                collect((Container) k, type, out);
        }
    }

    private static void move(Point3d p) {
        Build.mouse(MouseEvent.MOUSE_MOVED, p, MouseEvent.NOBUTTON);
    }

    private static void click(Point3d p, int button) {
        // The pointer moves to the point before the press, as a real mouse would; one sync after
        // the release waits for whatever the click queued.
        move(p);
        Build.mouse(MouseEvent.MOUSE_PRESSED, p, button);
        Build.mouse(MouseEvent.MOUSE_RELEASED, p, button);
        TestApp.sync();
    }

    private static void click(Point3d p) {
        click(p, MouseEvent.BUTTON1);
    }

    private static void drag(Point3d from, Point3d to) {
        move(from);
        Build.mouse(MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1);
        Point3d mid = new Point3d();
        // A drag event at the halfway point comes before the one at the end, so the tool sees
        // movement during the drag; only the release is followed by a sync.
        mid.interpolate(from, to, 0.5);
        Build.mouse(MouseEvent.MOUSE_DRAGGED, mid, MouseEvent.BUTTON1);
        Build.mouse(MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1);
        Build.mouse(MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1);
        TestApp.sync();
    }
}
