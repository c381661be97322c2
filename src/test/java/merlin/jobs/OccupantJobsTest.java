package merlin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.TestApp;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;
import merlin.mv.tools.NewAgentRectTool;
import merlin.mv.tools.NewAgentTool;

import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.RenderComponent;

/** Occupant jobs O1-O8: occupants, groups, profiles, behaviors and their actions. */
class OccupantJobsTest {

    @Test
    void o1AddsAnOccupantWhereTheMouseClicksInARoom() {
        MerlinData data = TestApp.fresh();
        EgressRoom room = room(data, 0, 0, 10, 8);
        topView();
        useTool(NewAgentTool.class);
        click(new Point3d(5, 4, 0));
        List<EgressAgent> agents = agents(data);
        assertEquals(1, agents.size());
        assertEquals(room, agents.get(0).getRoom());
        assertTrue(agents.get(0).getLocation().distance(new Point3d(5, 4, agents.get(0).getLocation().z)) < 0.1, agents.get(0).getLocation().toString());
    }

    @Test
    void o2AddsARectangularGroupByCount() {
        MerlinData data = TestApp.fresh();
        room(data, 0, 0, 10, 8);
        topView();
        useTool(NewAgentRectTool.class);
        drag(new Point3d(1, 1, 0), new Point3d(6, 5, 0));
        List<EgressAgent> agents = agents(data);
        assertEquals(10, agents.size());
        for (EgressAgent a : agents) {
            Point3d p = a.getLocation();
            assertTrue(p.x > 1 && p.x < 6 && p.y > 1 && p.y < 5, p.toString());
        }
    }

    // ---- helpers ----

    private static ModelView mv() {
        return TestApp.get().getModelView();
    }

    /** A rectangular room drawn with the program's rectangle builder. */
    private static EgressRoom room(MerlinData data, double x1, double y1, double x2, double y2) {
        List<EgressRoom> before = new ArrayList<>(data.floors.getDeepMembers(EgressRoom.class));
        RectBuilder rb = TestApp.onEdt(() -> new RectBuilder(data, null, new WorkingPlane(data)));
        rb.setP1(new Point2d(x1, y1), true);
        rb.setP2(new Point2d(x2, y2), true);
        rb.complete(null);
        TestApp.sync();
        List<EgressRoom> after = new ArrayList<>(data.floors.getDeepMembers(EgressRoom.class));
        after.removeAll(before);
        assertEquals(1, after.size());
        return after.get(0);
    }

    private static List<EgressAgent> agents(MerlinData data) {
        return new ArrayList<>(data.agents.getDeepMembers(EgressAgent.class));
    }

    /** Switches to the top view (view toolbar) and fits the model in it. */
    private static void topView() {
        MerlinApp app = TestApp.get();
        TestApp.onEdt(() -> TestApp.find(app.getMainFrame(), AbstractButton.class,
                b -> b.getAction() != null && "Top".equals(b.getAction().getValue(Action.NAME))).doClick());
        TestApp.fire(mv().getResetViewOp());
    }

    /** Makes the tool of the given class current, as its toolbar button does. */
    @SuppressWarnings("unchecked")
    private static <T extends Tool> T useTool(Class<T> type) {
        return TestApp.onEdt(() -> {
            for (Tool t : mv().getTools().getTools()) {
                if (type == t.getClass()) {
                    mv().getTools().getToolAction(t).actionPerformed(null);
                    return (T) t;
                }
            }
            throw new AssertionError("no tool " + type);
        });
    }

    private static Point3d screen(Point3d world) {
        return TestApp.onEdt(() -> mv().getMainView().worldToScreen(world));
    }

    private static void mouse(int id, Point3d sc, int button) {
        TestApp.onEdt(() -> {
            RenderComponent rc = mv().getRenderComp();
            int mods = id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0;
            rc.dispatchEvent(new MouseEvent(rc, id, System.currentTimeMillis(), mods, (int) Math.round(sc.x), (int) Math.round(sc.y),
                    id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button));
        });
    }

    /** A left click at a world point of the main view. */
    private static void click(Point3d world) {
        Point3d sc = screen(world);
        mouse(MouseEvent.MOUSE_MOVED, sc, 0);
        mouse(MouseEvent.MOUSE_PRESSED, sc, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, sc, MouseEvent.BUTTON1);
        TestApp.sync();
    }

    /** A left-button drag between two world points of the main view. */
    private static void drag(Point3d from, Point3d to) {
        Point3d a = screen(from), b = screen(to);
        mouse(MouseEvent.MOUSE_MOVED, a, 0);
        mouse(MouseEvent.MOUSE_PRESSED, a, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, new Point3d((a.x + b.x) / 2, (a.y + b.y) / 2, 0), 0);
        mouse(MouseEvent.MOUSE_DRAGGED, b, 0);
        mouse(MouseEvent.MOUSE_RELEASED, b, MouseEvent.BUTTON1);
        TestApp.sync();
    }
}
