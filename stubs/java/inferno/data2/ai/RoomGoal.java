/* Stand-in for the vendor's inferno simulator library (not available): go to any of a set of rooms. */
package inferno.data2.ai;

import inferno.data2.ANode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RoomGoal implements IGoal {
    private static final long serialVersionUID = 1L;

    private final List<ANode> d_rooms;

    public RoomGoal(List<ANode> rooms) {
        d_rooms = new ArrayList<>(rooms);
    }

    public Collection<ANode> getRooms() {
        return d_rooms;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoomGoal && d_rooms.equals(((RoomGoal) o).d_rooms);
    }

    @Override
    public int hashCode() {
        return d_rooms.hashCode();
    }
}
