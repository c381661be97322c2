/*
 * Configures a go-to behavior action whose target is a waypoint, a set of elevators or a set of
 * rooms. Each destination setter switches d_type to its kind and stores its data. It then fires
 * DEST_CHANGED and VALIDITY together between pause() and resume(), or does nothing when the
 * destination is unchanged. isValid and create both branch on d_type. Data stored for the other
 * kinds is kept, so switching back restores it.
 */
package merlin.builders;

import java.util.Collections;
import java.util.Set;

import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class GotoActionBuilder extends ABehaviorActionBuilder
{
	public static final Object DEST_CHANGED = "GotoActionBuilder.DEST_CHANGED";
	public static final Object ARRIVE_RADIUS_CHANGED = "GotoActionBuilder.ARRIVE_RADIUS_CHANGED";

	public enum Type
	{
		WAYPOINT,
		ELEVATORS,
		ROOMS,
	}

	/**
	 * Decides which of the destination fields isValid and create read.
	 */
	private Type d_type;
	private IEgressOccupiable d_room;
	private Vector3d d_roomNormal;
	private UnitPoint3D d_loc;
	private UnitDouble d_arriveRad;
	private Set<Elevator> d_elevators;
	private Set<EgressRoom> d_rooms;

	public GotoActionBuilder( MerlinData data, Type type )
	{
		super( data );

		d_type = type;
		d_room = null;
		// The default room normal points along +Z.
		d_roomNormal = GeomConstants.VEC3D_ZPOS;
		d_loc = new UnitPoint3D( 0, 0, 0, SI.METER );
		// Passed to GotoWaypoint as is, without unit conversion.
		d_arriveRad = new UnitDouble( 1.5, SI.METER );
		d_elevators = Collections.EMPTY_SET;
		d_rooms = Collections.EMPTY_SET;
	}


	public void setType( Type type )
	{
		// Checked before lock(), so re-selecting the current type fires nothing.
		if ( type == d_type )
			return;
		if ( !lock() )
			return;

		d_type = type;

		pause();
		firePropChanged( DEST_CHANGED );
		firePropChanged( VALIDITY );
		resume();

		release();
	}


	public void setElevatorDest( Set<Elevator> elevators )
	{
		// elevators must not be null, since equals is called on it. An equal set with the type
		// already ELEVATORS is a no-op.
		if ( d_type == Type.ELEVATORS && elevators.equals( d_elevators ) )
			return;
		if ( !lock() )
			return;

		d_type = Type.ELEVATORS;
		d_elevators = elevators;

		pause();
		firePropChanged( DEST_CHANGED );
		firePropChanged( VALIDITY );
		resume();

		release();
	}

	public void setRoomsDest( Set<EgressRoom> rooms )
	{
		if ( d_type == Type.ROOMS && rooms.equals( d_rooms ) )
			return;
		if ( !lock() )
			return;

		d_type = Type.ROOMS;
		d_rooms = rooms;

		pause();
		firePropChanged( DEST_CHANGED );
		firePropChanged( VALIDITY );
		resume();

		release();
	}

	public void setWaypointDest( IEgressOccupiable room, Vector3d roomNormal, UnitPoint3D loc )
	{
		// The room is compared by identity, while the location and normal use equals.
		if ( d_type == Type.WAYPOINT
				&& d_room == room
				&& d_loc.equals( loc )
				&& d_roomNormal.equals( roomNormal ) )
			return;
		if ( !lock() )
			return;

		d_type = Type.WAYPOINT;
		d_room = room;
		d_loc = loc;
		d_roomNormal = roomNormal;

		pause();
		firePropChanged( DEST_CHANGED );
		firePropChanged( VALIDITY );
		resume();

		release();
	}



	public Type getType()
	{	return d_type;
	}

	public Set<Elevator> getElevators()
	{	return d_elevators;
	}

	public Set<EgressRoom> getRooms()
	{	return d_rooms;
	}

	public UnitPoint3D getDestLoc()
	{	return d_loc;
	}

	public Vector3d getRoomNormal()
	{	return d_roomNormal;
	}

	public IEgressOccupiable getRoom()
	{	return d_room;
	}


	public void setArriveRadius( UnitDouble val )
	{
		if ( !lock() )
			return;
		d_arriveRad = val;

		firePropChanged( ARRIVE_RADIUS_CHANGED );

		release();
	}

	public UnitDouble getArriveRadius()
	{	return d_arriveRad;
	}





	@Override
	public boolean isValid()
	{
		// An elevators action is valid even with an empty set. A waypoint needs a room, and a
		// rooms action needs at least one room.
		return d_type == Type.ELEVATORS
				|| ( d_type == Type.WAYPOINT && d_room != null )
				|| ( d_type == Type.ROOMS && !d_rooms.isEmpty() );
	}

	@Override
	protected IBehaviorAction create()
	{
		switch ( d_type )
		{
		// Only the waypoint form converts its location to model length units. The radius is passed
		// as a UnitDouble.
		case WAYPOINT:	return new GotoWaypoint( null,
												 d_loc.getPoint3dValue( Geometry.LENGTH_UNIT ),
												 d_room, d_roomNormal, d_arriveRad );
		case ELEVATORS:	return new GotoElevators( d_elevators );
		case ROOMS:		return new GotoRooms( d_rooms );
		}
		return null;
	}

	@Override
	public void reset()
	{
		// Only the sets are cleared, and the type stays as it was. A ROOMS builder becomes invalid
		// until rooms are set again, while an ELEVATORS builder stays valid with an empty set.
		d_rooms = Collections.EMPTY_SET;
		d_elevators = Collections.EMPTY_SET;
	}
}
