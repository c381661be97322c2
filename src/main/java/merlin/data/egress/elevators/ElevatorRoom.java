/*
 * Models an elevator car's room on one level: an egress room that takes no occupants, refuses
 * geometric edits and owns a list of elevator doors that are its only children. The door list is
 * kept in step with the room's connections. Constructors connect each door, clone either
 * deep-copies and reconnects the doors or shares them, and restoreFrom detaches the current doors
 * before restoring and then reattaches the original's. An elevator room among its connections acts
 * as its discharge room. Properties outside the room's own set are read and written across all
 * doors through Composite.
 */
package merlin.data.egress.elevators;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressRoom;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.Global;
import thunderheadeng.util.Sets;

public class ElevatorRoom extends EgressRoom implements IElevatorComp {
    static final long serialVersionUID = 723492347132409L;
    /**
     * The empty array leaves this set equal in content to the room's set.
     */
    public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressRoom.PROP_TYPES, new Object[0]);

    private List<ElevatorDoor> d_doors;

    public ElevatorRoom(EgressRoom room, Collection<ElevatorDoor> doors) {
        this(room.getName(), room.getModel(), doors);
    }

    public ElevatorRoom(String name, Model model, Collection<ElevatorDoor> doors) {
        super(name, model);
        // Copies the list so later changes to the caller's collection do not reach the room.
        d_doors = new ArrayList<>(doors);

        for (ElevatorDoor door : doors) {
            super.connectTo(door);
        }
    }

    //older serialized data may lack the door list
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        if (d_doors == null) {
            // This empty list is immutable; readTopology replaces it with the connected elevator
            // doors.
            d_doors = Collections.emptyList();
        }
    }

    @Override
    public void readTopology(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        super.readTopology(stream);
        // If the list is empty, for example after the fallback in readObject, it is rebuilt from
        // the connected doors that are ElevatorDoor instances.
        if (d_doors.isEmpty()) {
            d_doors = new ArrayList<>(MerlinUtil.filter(getDoors(), ElevatorDoor.class));
        }
    }

    @Override
    public String getName() {
        // An unnamed room is named after the floor found through its doors, as "Level" followed by
        // that floor's working z in the domain's length unit.
        String name = super.getName();
        if (name == null) {
            Floor floor = null;
            MerlinData domain = (MerlinData) getDomain();
            if (domain != null) {
                floor = ElevatorUtil.getFloor((MerlinData) getDomain(), this);
                if (floor != null) {
                    Unit unit = domain != null ? domain.getUnitSystem().getLength() : SI.METER;
                    return String.format(Intl.intl("Level %s"), Global.format(floor.getWorkingZ().convert(unit)));
                }
            }
            // Used when there is no domain or no door leads to a room on a floor.
            return Intl.intl("<Disconnected Level>");
        }
        return name;
    }

    @Override
    public ElevatorRoom clone() {
        return clone(true, true, null);
    }

    @Override
    public ElevatorRoom clone(boolean clonePrivate, boolean trackTopology, Map<IMerlinObj, IMerlinObj> cache) {
        ElevatorRoom clone = (ElevatorRoom) super.clone(clonePrivate, trackTopology, cache);

        // A deep clone copies each door, records the old and new door in the cache for other
        // cloned objects, and connects the copy to the cloned room.
        if (clonePrivate) {
            clone.d_doors = new ArrayList<>(d_doors.size());
            for (ElevatorDoor door : d_doors) {
                ElevatorDoor doorClone = (ElevatorDoor) door.clone();
                if (cache != null) {
                    cache.put(door, doorClone);
                }
                clone.d_doors.add(doorClone);
                clone.connectTo(doorClone);
            }
        } else {
            // A shallow clone shares the same door objects.
            clone.d_doors = new ArrayList<>(d_doors);
        }
        return clone;
    }

    @Override
    public Object getRestoreObj() {
        // The restore snapshot shares doors with this room rather than copying them.
        return clone(false, true, null);
    }

    @Override
    public void restoreFrom(Object o) {
        if (!(o instanceof ElevatorRoom)) {
            return;
        }

        ElevatorRoom orig = (ElevatorRoom) o;
        pauseUpdates();

        // Current doors are detached first so they do not stay linked after the restore; the
        // original's doors are attached afterwards and become the new list.
        for (ElevatorDoor door : getElevatorDoors()) {
            disconnectFrom(door);
            removeChild(door);
        }

        super.restoreFrom(o);

        for (ElevatorDoor door : orig.getElevatorDoors()) {
            connectTo(door);
            addChild(door);
        }
        d_doors = new ArrayList<>(orig.getElevatorDoors());

        resumeUpdates();
    }

    public Collection<ElevatorDoor> getElevatorDoors() {
        return Collections.unmodifiableCollection(d_doors);
    }

    @Override
    public boolean getOccupantsAllowed() {
        return false;
    }

    @Override
    public boolean getModificationsAllowed() {
        return false; //we do not want geometrical modifications
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren() {
        return getElevatorDoors();
    }

    /**
     * Does nothing for itself or for the current discharge room; otherwise it drops the old
     * elevator-room connection before connecting the new one, so at most one is added here.
     */
    public void setDischargeRoom(ElevatorRoom room) {
        if (room == this) {
            return;
        }
        ElevatorRoom oldDestRoom = getDischargeRoom();

        if (oldDestRoom == room) {
            return;
        }

        pauseUpdates();
        if (oldDestRoom != null) {
            super.disconnectFrom(oldDestRoom);
        }

        super.connectTo(room);

        resumeUpdates();
    }

    /**
     * Returns the first elevator room in connection order, or null if there is none.
     */
    public ElevatorRoom getDischargeRoom() {
        for (IEgressObj conn : getConnections()) {
            if (conn instanceof ElevatorRoom) {
                return (ElevatorRoom) conn;
            }
        }
        return null;
    }

    @Override
    public Set<Object> getPropTypes(int detail) {
        // Detail 1 gives only the room's own set; other levels add the doors' properties first,
        // then the room's own.
        if (MerlinUtil.test(detail, 1)) {
            return PROP_TYPES;
        }

        //door properties plus the room's own properties
        Set<Object> props = new LinkedHashSet<>(Composite.getPropTypes(detail, d_doors));
        props.addAll(getPropTypes(1));
        return props;
    }

    @Override
    public Object getProperty(Object id) {
        // Ids in the room's own set go to the room; every other id is sent to all doors.
        if (getPropTypes(1).contains(id)) {
            return super.getProperty(id);
        } else {
            return Composite.getProperty(id, d_doors);
        }
    }

    @Override
    public void setProperty(Object id, Object val) {
        if (getPropTypes(1).contains(id)) {
            super.setProperty(id, val);
        } else {
            Composite.setProperty(id, val, d_doors);
        }
    }
}
