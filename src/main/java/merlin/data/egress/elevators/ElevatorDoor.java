/*
 * Models an elevator door that can be switched off: while disabled it refuses new connections from
 * anything but an elevator room and reports itself invisible, but it still accepts elevator rooms.
 * Its width and geometry cannot be changed. Its enabled flag is exposed as an extra property, so
 * generic property editing and setEnabled change the same state. restoreFrom copies the flag
 * together with the inherited door state.
 */
package merlin.data.egress.elevators;

import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Sets;

public class ElevatorDoor extends EgressDoor implements IElevatorComp {
    static final long serialVersionUID = 234111234908734L;
    /**
     * Adds ENABLED to the door's property set; getPropTypes returns this set whatever the detail
     * level.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressDoor.PROP_TYPES, new Object[]{MerlinData.ENABLED});

    private boolean d_enabled = true;

    public ElevatorDoor(EgressDoor normalDoor) {
        // Copies name, rooms, edges, position and width from the ordinary door, with collisions
        // always off.
        this(normalDoor.getName(), false, normalDoor.getRoom1(), normalDoor.getRoom2(), normalDoor.getEdge1(), normalDoor.getEdge2(), normalDoor.getTLoc(), normalDoor.getWidth());
    }

    public ElevatorDoor(String name, boolean allowCollisions, IEgressOccupiable room1, IEgressOccupiable room2, LineSeg3D edge1, LineSeg3D edge2, double tLoc, double width) {
        super(name, allowCollisions, room1, room2, edge1, edge2, tLoc, width);
    }

    @Override
    public void restoreFrom(Object d) {
        if (!(d instanceof ElevatorDoor)) {
            return;
        }

        ElevatorDoor door = (ElevatorDoor) d;
        // Updates are paused so the inherited restore and the flag change are reported together
        // once resumed.
        pauseUpdates();

        super.restoreFrom(d);
        d_enabled = door.isEnabled();

        resumeUpdates();
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> clazz) {
        if (!ElevatorRoom.class.isAssignableFrom(clazz) && !isEnabled()) { //elevator rooms are accepted even when disabled
            return false;
        }
        return super.hasOpenSpots(clazz);
    }

    @Override
    public void connectTo(IEgressObj obj) {
        if (!(obj instanceof ElevatorRoom) && !isEnabled()) { //elevator rooms are accepted even when disabled
            return;
        }
        super.connectTo(obj);
    }

    @Override
    public void disconnectFrom(IEgressObj obj) {
        // A request to detach from an elevator room is ignored unless both sides are elevator
        // rooms, so a door joining a car to an ordinary room keeps its car through this method.
        if (getRoom1() instanceof ElevatorRoom && getRoom2() instanceof ElevatorRoom || !(obj instanceof ElevatorRoom)) { //always ok to do this!
            super.disconnectFrom(obj);
        }
    }

    /**
     * Width changes are ignored, so the width stays as constructed.
     */
    @Override
    public void setWidth(double width) {
        //do nothing....
    }

    @Override
    public boolean isVisible() {
        return d_enabled && super.isVisible();
    }

    public boolean isEnabled() {
        return d_enabled;
    }

    public void setEnabled(boolean enabled) {
        if (enabled != d_enabled) {
            // Only a real change fires the event; visibility and topology are both reported
            // because isVisible, hasOpenSpots and connectTo depend on the flag.
            d_enabled = enabled;
            changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
        }
    }

    @Override
    public boolean getModificationsAllowed() {
        return false; //we do not want geometrical modifications
    }

    @Override
    public Set<Object> getPropTypes(int detail) {
        return PROP_TYPES;
    }

    @Override
    public Object getProperty(Object id) {
        if (id == MerlinData.ENABLED) {
            return isEnabled();
        }
        return super.getProperty(id);
    }

    @Override
    public void setProperty(Object id, Object val) {
        if (id == MerlinData.ENABLED) {
            // A non-Boolean value throws ClassCastException, and null throws NullPointerException
            // on unboxing.
            setEnabled(((Boolean) val));
        } else {
            super.setProperty(id, val);
        }
    }
}
