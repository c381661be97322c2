/*
 * Finds the floor an object belongs to by walking up the data hierarchy's parent chain. An
 * elevator room is placed by the floor of a room that one of its doors leads to.
 */
package merlin.data.egress.elevators;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressOccupiable;

public class ElevatorUtil {

    public static Floor getFloor(MerlinData data, Object o) {
        if (o instanceof ElevatorRoom) {
            return getFloor(data, (ElevatorRoom) o);
        }
        // Returns null when the chain ends before a Floor, including when o is null.
        while (o != null && !(o instanceof Floor)) {
            o = data.hierarchy.getParent(o);
        }
        return (Floor) o;
    }

    public static Floor getFloor(MerlinData data, ElevatorRoom elevRoom) {
        // Uses the first door, in list order, whose far side lies on a floor.
        for (ElevatorDoor door : elevRoom.getElevatorDoors()) {
            Floor floor = getFloor(data, elevRoom, door);
            if (floor != null) {
                return floor;
            }
        }
        return null;
    }

    public static Floor getFloor(MerlinData data, ElevatorRoom elevRoom, ElevatorDoor door) {
        for (IEgressOccupiable occu : door.getConnectedComps()) {
            // Skips the elevator room itself and starts from the parent of the room on the door's
            // other side.
            if (occu != elevRoom) {
                Object o = data.hierarchy.getParent(occu);

                while (o != null && !(o instanceof Floor)) {
                    o = data.hierarchy.getParent(o);
                }

                if (o != null) {
                    return (Floor) o;
                }
            }
        }
        return null;
    }

}
