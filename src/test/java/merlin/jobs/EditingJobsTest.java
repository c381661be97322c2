package merlin.jobs;

import java.util.function.Consumer;

import javax.vecmath.Point2d;

import org.junit.jupiter.api.Test;

import merlin.MerlinApp;
import merlin.TestApp;
import merlin.actions.AMerlinOp;
import merlin.builders.AgentDropper;
import merlin.builders.DoorBuilder;
import merlin.builders.RectBuilder;
import merlin.builders.WorkingPlane;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

class EditingJobsTest {

    private static void write(Consumer<MerlinData> c) {
        TestApp.run(new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                data.beginWrite();
                try {
                    c.accept(data);
                } finally {
                    data.endWrite();
                }
            }
        });
    }

    private static void room(MerlinData data, double x1, double y1, double x2, double y2, double z) {
        TestApp.onEdt(() -> {
            RectBuilder b = new RectBuilder(data, (t, m, d, o) -> d, new WorkingPlane(data));
            b.setZLoc(new UnitDouble(z, Geometry.LENGTH_UNIT));
            b.setP1(new Point2d(x1, y1), true);
            b.setP2(new Point2d(x2, y2), true);
            b.complete(null);
        });
        TestApp.sync();
    }

    private static void door(MerlinData data, double x, double y, double z) {
        TestApp.onEdt(() -> {
            DoorBuilder b = new DoorBuilder(data);
            b.setP1(new UnitPoint3D(x, y, z, Geometry.LENGTH_UNIT));
            b.addDoor(null);
        });
        TestApp.sync();
    }

    private static void occupant(MerlinData data, double x, double y, double z) {
        TestApp.onEdt(() -> {
            AgentDropper b = new AgentDropper(data);
            b.setLocation(new UnitPoint3D(x, y, z, Geometry.LENGTH_UNIT));
            b.createAndAddAgent(null);
        });
        TestApp.sync();
    }

    private static void dump(MerlinData d, Object o, String indent) {
        System.out.println(indent + o.getClass().getSimpleName() + " " + (o instanceof merlin.data.INamed ? ((merlin.data.INamed) o).getName() : ""));
        for (Object c : d.hierarchy.getChildren(o)) dump(d, c, indent + "  ");
    }

    @Test
    void explore() {
        MerlinData data = TestApp.fresh();
        room(data, 0, 0, 5, 5, 0);
        room(data, 5, 0, 10, 5, 0);
        door(data, 5, 2.5, 0);
        occupant(data, 2, 2, 0);
        occupant(data, 7, 2, 0);
        dump(data, data, "");
        System.out.println("SEL " + data.selection.getSelected(Object.class));
    }
}
