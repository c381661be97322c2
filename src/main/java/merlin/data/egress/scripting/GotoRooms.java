/*
 * Names a set of rooms as the next destination. As an IDestination, the rooms themselves are the
 * exit components, and a component reaches the destination if it is connected to at least one of
 * them. Name generation, restore and property access follow the same pattern as the elevator
 * action, but there is no "any" case: an empty set is named "Goto Rooms" and is always reported
 * unreachable.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Sets;

public class GotoRooms extends NamedMerlinObj
implements IBehaviorAction, IDestination
{
	private Set<EgressRoom>	d_rooms;
	public GotoRooms( Set<EgressRoom> rooms ) {
		super( null );
		d_rooms = rooms;
	}
	
	public GotoRooms getRestoreObj() {
		// Checked exceptions from clone are rethrown unchecked through rethrow.
		try { return (GotoRooms)clone(); } catch( Throwable e ) { throw rethrow( e ); }
	}
	
	public void restoreFrom( Object src ) {
		if( !( src instanceof GotoRooms ) )
			return;
		GotoRooms gsrc = (GotoRooms)src;
		pauseUpdates();
		// Shares the source's room set by reference and copies the explicitly set name, which may
		// be null.
		setRooms( gsrc.d_rooms );
		setName( gsrc.getSetName() );
		resumeUpdates();
	}
	
	public void setRooms( Set<EgressRoom> rooms ) {
		d_rooms = rooms;
		changedEvt();
	}
	
	/**
	 * Returns a read-only view backed by the stored set.
	 */
	public Set<EgressRoom> getRooms() {
		return Collections.unmodifiableSet( d_rooms );
	}
	
	@Override
	public String getName() {
		String name = super.getName();
		// Example: a single room named "Lobby" gives "Goto Lobby"; any other count, including
		// zero, gives "Goto Rooms".
		if( name == null ) {
			if( d_rooms.size() == 1 ) {
				name = String.format(
						Intl.intl( "Goto %s" ), d_rooms.iterator().next().getName() );
			} else
				name = String.format( Intl.intl("Goto Rooms") );
		}
		return name;
	}
	
	public String getSetName() {
		return super.getName();
	}
	
	public Set<Object> getPropTypes( int detail ) {
		return PROP_TYPES;
	}
	
	public Object getProperty( Object key ) {
		if( key == NAME )
			return getName();
		else if( key == PROP_ROOMS )
			return getRooms();
		// Unknown keys return NOT_SUPPORTED; setProperty ignores them.
		return ICompElement.NOT_SUPPORTED;
	}
	
	@SuppressWarnings( "unchecked" )
	public <T>void setProperty( Object key, T val ) {
		if( key == NAME )
			setName( (String)val );
		else if( key == PROP_ROOMS )
			setRooms( (Set<EgressRoom>)val );
	}

	/**
	 * Stops at the first connected room and returns null; if no room is connected, it returns a
	 * CRITICAL report.
	 */
	public IUnreachable getUnreachable( IEgressComp comp ) {
		for( EgressRoom e : d_rooms )
			if( MerlinUtil.areConnected( comp, e ) )
				return null;
		return new IUnreachable(){
			public SimError getError( IMerlinObj src ) {
				String srcName = MerlinUtil.getName( src );
				return new SimError( SimError.Level.CRITICAL,
						String.format( Intl.intl("\"%s\" cannot reach the next room."), srcName),
						String.format( Intl.intl("Move \"%s\" or change the next destination."), srcName ) ,src );
			}
		};
	}

	public Collection<? extends IEgressComp> getExitComponents() {
		return getRooms();
	}
	
	// rethrows any throwable unchanged, without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable e ) throws T {
		throw (T)e;
	}
	
	static final long	serialVersionUID	= 2349523402345098738L;

	public static final Object PROP_ROOMS = "GotoRooms.ROOMS";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS( NAME, PROP_ROOMS );
}
