/*
 * Picks elevator room faces and adds the elevator that owns each picked room to the builder's
 * elevator destinations.
 */
package merlin.mv.tools.behaviors;

import java.util.Set;

import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.mv.ModelView;

import thunderheadeng.util.LinkedIdentityHashSet;

public class GotoElevatorsTool extends AGotoSetTool<ElevatorRoom> {
    public GotoElevatorsTool(ModelView view) {
        super(view, ElevatorRoom.class);
    }

    @Override
    protected void add(ElevatorRoom obj) {
        // Get the parent elevator of the room
        Elevator el = (Elevator)((MerlinData)obj.getDomain()
                ).hierarchy.getParent(obj);
        
        // Add it to the goto
        Set<Elevator> ens = new LinkedIdentityHashSet<Elevator>(props().getElevators());
        ens.add(el);
        props().setElevatorDest(ens);
    }
}
