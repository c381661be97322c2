package merlin.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToggleButton;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;

import merlin.MerlinApp;
import merlin.TestApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CreateElevator;
import merlin.actions.NewFloor;
import merlin.builders.DoorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.gui.NewElevatorDlg;
import merlin.mv.ModelView;
import merlin.mv.gui.SelectionEditorPanel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Model pieces made with the program's own builders, and the property panel, for the job tests. */
final class Build {
    private Build() {
    }

    /** Sets the selection, as a pick in the tree or the 3D view does. */
    static void select(MerlinData d, Object... objs) {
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

    /** A new floor at height z, made as Model > New Floor makes it. */
    static void floor(MerlinData d, double z) {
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

    /** Model > Create Elevator on the room, with the dialog's defaults; the one elevator it made. */
    static Elevator createElevator(MerlinData d, EgressRoom base) {
        select(d, base);
        TestApp.answer(NewElevatorDlg.class, dlg -> dlg.getButton(guiDialog.OK).doClick());
        TestApp.fire(CreateElevator.UI_HOOK);
        List<Elevator> elevs = TestApp.onEdt(() -> new ArrayList<>(d.elevators.getDeepMembers(Elevator.class)));
        assertEquals(1, elevs.size());
        return elevs.get(0);
    }

    /** A rectangular room at height z, drawn with the rectangle builder the room tool uses. */
    static EgressRoom room(MerlinData d, double x1, double y1, double x2, double y2, double z) {
        return oneNew(d, EgressRoom.class, "one new room", () -> {
            RectBuilder b = new RectBuilder(d, null, new WorkingPlane(d));
            b.setZLoc(new UnitDouble(z, SI.METER));
            b.setP1(new Point2d(x1, y1), true);
            b.setP2(new Point2d(x2, y2), true);
            b.complete(null);
        });
    }

    /** A door at the point, placed with the door builder the door tool uses. */
    static EgressDoor door(MerlinData d, double x, double y, double z) {
        return oneNew(d, EgressDoor.class, "one new door", () -> {
            DoorBuilder b = new DoorBuilder(d);
            b.setP1(new UnitPoint3D(x, y, z, SI.METER));
            assertTrue(b.isValidDoor(), "a door fits at " + x + "," + y);
            b.addDoor(null);
        });
    }

    /** A stair drawn in the top view with the two-edge stair tool: a click at a point on an edge of each room. */
    static EgressStair stair(MerlinData d, Point3d a, Point3d b) {
        return oneNew(d, EgressStair.class, "one new stair", () -> {
            for (String tip : new String[] {"Switch to the Top View", "Create stairs between two edges by choosing a point on each"}) {
                AbstractButton btn = TestApp.viewButton(tip);
                if (!btn.isSelected()) btn.doClick();
            }
            for (Point3d p : new Point3d[] {a, b}) {
                mouse(MouseEvent.MOUSE_MOVED, p, MouseEvent.NOBUTTON);
                mouse(MouseEvent.MOUSE_PRESSED, p, MouseEvent.BUTTON1);
                mouse(MouseEvent.MOUSE_RELEASED, p, MouseEvent.BUTTON1);
            }
        });
    }

    /** A mouse event on the 3D view at the screen point of a world point of the main view. */
    static void mouse(int id, Point3d world, int button) {
        ModelView mv = TestApp.get().getModelView();
        Point3d sc = TestApp.onEdt(() -> mv.getMainView().worldToScreen(world));
        Component c = mv.getRenderComp();
        int mods = 0;
        if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED)
            mods = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        int b = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : button;
        MouseEvent e = new MouseEvent(c, id, System.currentTimeMillis(), mods, (int) Math.round(sc.x), (int) Math.round(sc.y), 1, false, b);
        TestApp.onEdt(() -> c.dispatchEvent(e));
    }

    /** Runs the builder on the event thread, waits for its op, and returns the one object of the type it added. */
    private static <T> T oneNew(MerlinData d, Class<T> type, String what, Runnable build) {
        List<T> before = new ArrayList<>(d.floors.getDeepMembers(type));
        TestApp.onEdt(build);
        TestApp.sync();
        List<T> after = new ArrayList<>(d.floors.getDeepMembers(type));
        after.removeAll(before);
        assertEquals(1, after.size(), what);
        return after.get(0);
    }

    /** The property panel (the selection editor) as shown for the current selection, through the Select/Edit tool. */
    static Container sep() {
        TestApp.onEdt(() -> {
            JToggleButton sel = TestApp.find(TestApp.get().getMainFrame(), JToggleButton.class, b -> b.isShowing()
                    && b.getAction() != null && "Select/Edit Objects".equals(b.getAction().getValue(Action.SHORT_DESCRIPTION)));
            if (!sel.isSelected()) sel.doClick();
        });
        TestApp.sync();
        Container p = TestApp.onEdt(() -> TestApp.find(TestApp.get().getModelView().getToolPropsPanel(), SelectionEditorPanel.class, c -> true));
        assertNotNull(p, "the selection editor");
        return p;
    }
}
