package merlin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import merlin.TestApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.tool.Tool;

/** Drawing tools of the 3D view (jobs G7–G14, G26), driven by mouse events in the top view and by their panels' fields. */
class DrawingJobsTest {

    @Test
    void rectangleRoomFromADragInTheTopView() {
        MerlinData data = TestApp.fresh();
        topView();
        tool("Add a Rectangular Room");
        System.out.println("DBG tool=" + mv().getTools().getCurrentTool() + " cam=" + mv().getMainView().getCamera() + " size=" + mv().getRenderComp().getSize() + " sc=" + screen(new Point3d(-2, -1, 0)) + screen(new Point3d(1.5, 2, 0)) + " listeners=" + java.util.Arrays.toString(mv().getRenderComp().getMouseListeners()));
        drag(new Point3d(-2, -1, 0), new Point3d(1.5, 2, 0));
        merlin.mv.tools.NewRectTool rt = (merlin.mv.tools.NewRectTool) mv().getTools().getCurrentTool();
        System.out.println("DBG p1=" + rt.props().getP1() + " p2=" + rt.props().getP2() + " c=" + rt.props().isP1Committed()+rt.props().isP2Committed() + " P0=" + rt.getP0() + " P1=" + rt.getP1());
        List<EgressRoom> rooms = rooms(data);
        assertEquals(1, rooms.size());
        assertBounds(rooms.get(0), -2, -1, 1.5, 2, 0);
    }

    // ---- helpers ----

    private static ModelView mv() {
        return TestApp.get().getModelView();
    }

    private static List<EgressRoom> rooms(MerlinData data) {
        return TestApp.onEdt(() -> {
            data.beginRead();
            try {
                List<EgressRoom> rv = new ArrayList<>();
                for (EgressRoom r : MerlinUtil.flatten(List.of(data.floors), EgressRoom.class))
                    if (r.getClass() == EgressRoom.class)
                        rv.add(r);
                return rv;
            } finally {
                data.endRead();
            }
        });
    }

    private static void assertBounds(EgressRoom room, double x0, double y0, double x1, double y1, double z) {
        AABox b = room.getBounds();
        double[] want = {x0, y0, z, x1, y1, z};
        double[] got = {b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ()};
        for (int i = 0; i < 6; i++)
            assertEquals(want[i], got[i], 1e-6, room.getName() + " bounds " + java.util.Arrays.toString(got));
    }

    /** The view's own button, found by its tooltip, clicked. */
    private static AbstractButton button(String tooltip) {
        AbstractButton b = TestApp.onEdt(() -> TestApp.find(mv().getMainPanel(), AbstractButton.class, x -> {
            Action a = x.getAction();
            return a != null && tooltip.equals(a.getValue(Action.SHORT_DESCRIPTION)) || tooltip.equals(x.getToolTipText());
        }));
        assertNotNull(b, tooltip);
        return b;
    }

    private static void topView() {
        AbstractButton b = button("Switch to the Top View");
        if (!b.isSelected())
            TestApp.onEdt(() -> b.doClick());
        TestApp.sync();
        TestApp.onEdt(() -> button("Reset All").doClick());
        TestApp.sync();
    }

    /** Chooses a tool through its toolbar button. */
    private static Tool tool(String tooltip) {
        AbstractButton b = button(tooltip);
        if (!b.isSelected())
            TestApp.onEdt(() -> b.doClick());
        TestApp.sync();
        Tool t = mv().getTools().getCurrentTool();
        assertTrue(b.isSelected(), tooltip + " current");
        return t;
    }

    /** The current tool's panel. */
    private static Container panel() {
        return TestApp.onEdt(() -> (Container) mv().getToolPropsPanel().getEditor().getComponent());
    }

    private static void type(JTextField f, String text) {
        TestApp.onEdt(() -> f.setText(text));
    }

    private static List<JTextField> fields(Container c) {
        List<JTextField> rv = new ArrayList<>();
        TestApp.onEdt(() -> collect(c, JTextField.class, rv));
        return rv;
    }

    private static <T> void collect(Container c, Class<T> type, Collection<T> out) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                out.add(type.cast(k));
            if (k instanceof Container)
                collect((Container) k, type, out);
        }
    }

    private static java.awt.Point screen(Point3d world) {
        Point3d sc = TestApp.onEdt(() -> mv().getMainView().worldToScreen(world));
        return new java.awt.Point((int) Math.round(sc.x), (int) Math.round(sc.y));
    }

    private static void mouse(int id, Point3d world, int button) {
        java.awt.Point p = screen(world);
        Component c = mv().getRenderComp();
        int mods = 0;
        if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED)
            mods = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        int b = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button;
        MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), mods, p.x, p.y, 1, false, b);
        TestApp.onEdt(() -> c.dispatchEvent(e));
    }

    private static void move(Point3d p) {
        mouse(MouseEvent.MOUSE_MOVED, p, MouseEvent.NOBUTTON);
    }

    private static void click(Point3d p, int button) {
        move(p);
        mouse(MouseEvent.MOUSE_PRESSED, p, button);
        mouse(MouseEvent.MOUSE_RELEASED, p, button);
        TestApp.sync();
    }

    private static void click(Point3d p) {
        click(p, MouseEvent.BUTTON1);
    }

    private static void drag(Point3d from, Point3d to) {
        move(from);
        mouse(MouseEvent.MOUSE_PRESSED, from, MouseEvent.BUTTON1);
        Point3d mid = new Point3d();
        mid.interpolate(from, to, 0.5);
        mouse(MouseEvent.MOUSE_DRAGGED, mid, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, to, MouseEvent.BUTTON1);
        TestApp.sync();
    }
}
