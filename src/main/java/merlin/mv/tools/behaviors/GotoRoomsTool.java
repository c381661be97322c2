/*
 * Picks room faces and appends each picked room to the builder's room destinations, excluding
 * elevator rooms.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.builders.GotoActionBuilder;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.util.Sets;

public class GotoRoomsTool extends AGotoSetTool<EgressRoom> {
    public GotoRoomsTool(ModelView view) {
        super(view, new DefaultFilter(EgressRoom.class, GeomType.FACE) {
            @Override
            public boolean acceptPickObjType(Class cls) {
                // ElevatorRoom and its subclasses are rejected even though they would pass the
                // EgressRoom check, so elevator rooms cannot become room destinations.
                return super.acceptPickObjType(cls) && !ElevatorRoom.class.isAssignableFrom(cls);
            }
        });
    }

    @Override
    protected void add(EgressRoom obj) {
        // Add new object to the existing list
        Set ens = Sets.appendLHS(props().getRooms(), new EgressRoom[]{obj});
        props().setRoomsDest(ens);
    }
}
