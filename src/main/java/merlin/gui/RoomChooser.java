package merlin.gui;

import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;

/**
 * The RoomChooser class provides a method of selecting rooms. Elevator rooms are omitted
 * as options from the selection.
 */
public class RoomChooser extends SetChooser<EgressRoom>
{
    //
    // Ctor
    //
    
    public RoomChooser(MerlinData data)
    {
        super(data, Intl.intl("Rooms"), Intl.intl("none"), data.floors, EgressRoom.class,
                new Predicate<EgressRoom>()
                {
                    public boolean test(EgressRoom obj)
                    {
                        return !(obj instanceof ElevatorRoom);
                    }
                });
    }
    
    //
    // Properties
    //
    public void setRooms(Set<EgressRoom> rooms)
    {
        setObjs(rooms);
    }
    /**
     * @return the Set of selected rooms
     */
    public Set<EgressRoom> getRooms()
    {
        return getObjs();
    }
}
