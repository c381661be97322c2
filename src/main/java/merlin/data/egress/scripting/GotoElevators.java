/*
 * Names elevators as the next destination: either a chosen set or, when that set is empty, every
 * elevator in the model. As an IDestination, it reports each target elevator's discharge room as
 * an exit component. A component counts as reaching it through the doors of the elevator's other
 * rooms. When no name was set, a label is generated from the elevators, and restore and property
 * writes go through setElevators so that a change event fires.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;

public class GotoElevators extends NamedMerlinObj
implements IBehaviorAction, IDestination
{
	/**
	 * Declared as a Collection; readObject turns a deserialized List into a set, and the getters
	 * and restoreFrom cast it to Set.
	 */
	private Collection<Elevator> d_elevators;
	public GotoElevators( Set<Elevator> elevators ) {
		// A null name makes getName generate a label from the elevators.
		super( null );
		d_elevators = elevators;
	}
	
	public Object getRestoreObj() {
    // Checked exceptions from clone are rethrown unchecked through rethrow.
    try { return clone(); } catch( Throwable e ) { throw rethrow( e ); }
  }
	
	public void restoreFrom( Object src ) {
		if( !( src instanceof GotoElevators ) )
			return;
		GotoElevators gsrc = (GotoElevators)src;
		pauseUpdates();
		// The source's set is shared by reference.
		setElevators( (Set<Elevator>)gsrc.d_elevators );
		// Copies the explicitly set name, which may be null, so a generated label goes on tracking
		// the elevators.
		setName( gsrc.getSetName() );
		resumeUpdates();
	}
	
	public void setElevators( Set<Elevator> elevators ) {
		d_elevators = elevators;
		changedEvt();
	}
	
	public Set<Elevator> getElevators() {
		// Returns a read-only view backed by the stored set, so later changes to that set show
		// through.
		return Collections.unmodifiableSet( (Set<Elevator>)d_elevators );
	}
	
	@Override
	public String getName() {
		String name = super.getName();
		// Example: one elevator named "E1" gives "Goto E1", none gives "Goto Any Elevator", and
		// two or more give "Goto Elevators".
		if( name == null ) {
			if( d_elevators.size() == 1 ) {
				name = String.format(
						Intl.intl( "Goto %s" ), d_elevators.iterator().next().getName() );
			} else if( d_elevators.isEmpty() ) {
				name = Intl.intl( "Goto Any Elevator" );				
			} else
				name = String.format( Intl.intl("Goto Elevators") );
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
		else if( key == PROP_ELEVATORS )
			return getElevators();
		// Unknown keys return NOT_SUPPORTED rather than being delegated.
		return ICompElement.NOT_SUPPORTED;
	}
	
	@SuppressWarnings( "unchecked" )
	public <T>void setProperty( Object key, T val ) {
		if( key == NAME )
			setName( (String)val );
		else if( key == PROP_ELEVATORS )
			setElevators( (Set<Elevator>)val );
	}
	
	private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		if( d_elevators instanceof List<?>)
			d_elevators = new LinkedIdentityHashSet<Elevator>( d_elevators );
	}

	/**
	 * Returns null as soon as any door of any non-discharge room of a target elevator is connected
	 * to comp. Otherwise it returns a CRITICAL unreachable report, including when the model has no
	 * elevators.
	 */
	public IUnreachable getUnreachable( IEgressComp comp ) {
		Collection<Elevator> elevs = d_elevators.isEmpty() ? 
				((MerlinData)getDomain()).elevators.getDeepMembers( Elevator.class ) :
					d_elevators;
				
		for( Elevator e : elevs )
			for( ElevatorRoom room : e.getDeepMembers( ElevatorRoom.class ) )
				if( room != e.getDischargeRoom() )
					for( IEgressConnector door : room.getDoors() )
						if( MerlinUtil.areConnected( comp, door ) )
							return null;
		return new IUnreachable(){
			public SimError getError( IMerlinObj src ) {
				String srcName = MerlinUtil.getName( src );
				return new SimError( SimError.Level.CRITICAL,
						String.format( Intl.intl("\"%s\" cannot reach the next elevator."), srcName),
						String.format( Intl.intl("Move \"%s\" or change the next destination."), srcName ) ,src );
			}
		};
	}

	/**
	 * Returns one discharge room per target elevator, in iteration order.
	 */
	public Collection<? extends IEgressComp> getExitComponents() {
		Collection<Elevator> elevs = d_elevators.isEmpty() ? 
				((MerlinData)getDomain()).elevators.getDeepMembers( Elevator.class ) : d_elevators;
		List<ElevatorRoom> ret = new ArrayList<ElevatorRoom>( elevs.size() );
		for( Elevator e : elevs )
			ret.add( e.getDischargeRoom() );
		return ret;
	}
	
	// rethrows any throwable unchanged, without declaring it
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException rethrow( Throwable e ) throws T {
		throw (T)e;
	}
	
	static final long	serialVersionUID	= -7706651152609813492l;

	public static final Object PROP_ELEVATORS = "GotoElevators.ELEVATORS";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS( NAME, PROP_ELEVATORS );
}
