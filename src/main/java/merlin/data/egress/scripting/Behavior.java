/*
 * Holds a named, ordered group of behavior actions together with a set of target exit doors and a
 * curve for the initial delay. The add, addAll and getFilter methods admit only IBehaviorAction
 * members. Exits and delay can be read and written through typed accessors or through the generic
 * property keys, and the setters fire a change event. getExitDestination returns an IDestination
 * that checks whether an egress component can reach the chosen doors, or any exit in the model
 * when none are chosen, and reports failures as an IUnreachable that builds a SimError.
 */
package merlin.data.egress.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.stat.ConstantCurve;
import merlin.data.stat.ICurve;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class Behavior extends GeomComposite<IBehaviorAction>{
	/**
	 * XORed into the caller's seed in getDelayVal, so the delay draw starts from a different
	 * random state than one seeded directly with the same value.
	 */
	private static final long	s_delaySeed	= 275670542901161l;
	private ICurve				m_initialDelay;
	/**
	 * An empty set means any exit in the model will do, as handled in
	 * ExitDestination.getUnreachable.
	 */
	private Set<EgressDoor>		m_exits;
	
	/**
	 * Defaults to no chosen exits and a constant zero-second delay.
	 */
	public Behavior( String name ) {
		this( name, Collections.EMPTY_SET, new ConstantCurve( new UnitDouble( 0, SI.SECOND ) ) );
	}
	
	/**
	 * The exit set and delay curve are shared with src by reference, but each action member is
	 * cloned, so editing the copy's actions leaves the source's actions unchanged.
	 */
	public Behavior( String name, Behavior src ) {
		this( name, src.m_exits, src.m_initialDelay );
		for( ICompElement m : src.getMembers() ) {
			if( m instanceof IBehaviorAction )
				m = (IBehaviorAction)((IBehaviorAction)m).clone();
			add( m );
		}
		
	}
	
	public Behavior( String name, Collection<EgressDoor> exits, ICurve delS ) {
		super( name );
		setExits( exits );
		m_initialDelay = delS;
	}
	
	/**
	 * Reseeding discards whatever state r had, so repeated calls with the same seed start the
	 * curve from the same random state; for example, seed 0 reseeds r with s_delaySeed itself.
	 */
	public UnitDouble getDelayVal( Random r, long seed ) {
		r.setSeed( seed ^ s_delaySeed );
		return m_initialDelay.getValue( r );
	}
	
	/**
	 * Updates are paused so the base restore and the two field copies raise their change
	 * notifications together; both fields are taken by reference.
	 */
	public void restoreFrom( Object src ) {
		if( !(src instanceof Behavior) )
			return;
		Behavior hsrc = (Behavior)src;
		pauseUpdates();
		super.restoreFrom( src );
		m_exits = hsrc.m_exits;
		m_initialDelay = hsrc.m_initialDelay;
		resumeUpdates();
	}
	
	/**
	 * Returns null, so no subgroup is created inside a behavior.
	 */
	public Composite newGroup( String name ) {
		return null;
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter( IBehaviorAction.class );

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}
	
	/**
	 * Non-action elements are dropped silently instead of raising an error.
	 */
	public void add( ICompElement e ) {
		if( !(e instanceof IBehaviorAction) )
			return;
		super.add( e );
	}
	public void addAll( Collection<? extends ICompElement> c ) {
		super.addAll( theUtil.filter( c, IBehaviorAction.class ) );
	}
	
	/**
	 * An empty collection becomes the shared immutable empty set, a Set is kept by reference, and
	 * any other collection is copied into a LinkedIdentityHashSet. A null argument fails at
	 * isEmpty.
	 */
	public void setExits( Collection<EgressDoor> exits ) {
		if( exits.isEmpty() )
			m_exits = Collections.emptySet();
		else
			m_exits = exits instanceof Set<?> ? (Set<EgressDoor>)exits : new LinkedIdentityHashSet<EgressDoor>( exits );
		changedEvt();
	}
	
	public Set<EgressDoor> getExits() {
		return m_exits;
	}

	/**
	 * A new destination is built on each call, and it reads m_exits at query time, so later
	 * setExits calls are reflected.
	 */
	public IDestination getExitDestination() {
		return new ExitDestination();
	}
	
	private class ExitDestination implements IDestination{

		public Collection<? extends IEgressComp> getExitComponents() {
			return Collections.EMPTY_LIST;
		}

		/**
		 * Returns null when comp can reach its targets. With no chosen exits, that means comp is
		 * connected to some model exit, or the model has no exits at all. With chosen exits, every
		 * chosen door must be connected.
		 */
		public IUnreachable getUnreachable( IEgressComp comp ) {
			if( m_exits.isEmpty() ) {
				List<IEgressConnector> exits = ((MerlinData)getDomain()).getAllExits();
				if( exits.isEmpty() ) {
					return null; // no exits at all
				}
				
				for( IEgressConnector exit : exits )
					if( MerlinUtil.areConnected( comp, exit ) )
						return null;
				
				//none of the exits is connected to comp
				return allExitsUnreachable();
			}else {
				// Example: of three chosen doors, if one is not connected the list holds one door
				// and a MODERATE error follows; if none is connected the list holds three and a
				// CRITICAL error follows.
				List<EgressDoor> unreachable = new ArrayList<EgressDoor>( m_exits.size() );
				for( EgressDoor d : m_exits )
					if( !MerlinUtil.areConnected( comp, d ) )
						unreachable.add( d );
				// If no chosen door is unreachable, neither branch matches and the method falls
				// through to return null.
				if( unreachable.size() == m_exits.size() )
					return allExitsUnreachable();
				else if( !unreachable.isEmpty() )
					return someExitsUnreachable( unreachable );
			}
			return null;
		}
		
		private IUnreachable allExitsUnreachable() {
			return new IUnreachable(){
				public SimError getError( IMerlinObj src ) {
					String srcname = MerlinUtil.getName( src );
					return new SimError( SimError.Level.CRITICAL,
							String.format( Intl.intl("\"%s\" cannot reach any exits.") , srcname ),
							String.format( Intl.intl("Move \"%s,\" move the exits, or connect their rooms."), srcname ), src );
				}
			};
		}
		
		private IUnreachable someExitsUnreachable( final List<? extends IEgressConnector> exits ) {
			return new IUnreachable(){
				public SimError getError( IMerlinObj src ) {
					// The error references each unreachable exit followed by src in the last slot;
					// with two exits the array has length 3 and src sits at index 2.
					IMerlinObj[] objs = new IMerlinObj[1+exits.size()];
					for( int i = 0; i < exits.size(); i++ )
						objs[i] = (IMerlinObj)exits.get( i );
					objs[objs.length-1] = src;
					String srcname = MerlinUtil.getName( src );
					return new SimError( SimError.Level.MODERATE,
							String.format( Intl.intl("\"%1$s\" cannot reach %2$d of its exits."), srcname, exits.size() ),
							String.format( Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."), srcname ), objs );
				}
			};
		}
		
	}

	public ICurve getInitialDelay() {
		return m_initialDelay;
	}
	
	public void setInitialDelay( ICurve delS ) {
		m_initialDelay = delS;
		changedEvt();
	}
	
	public Set<Object> getPropTypes( int detail ) {
		return PROP_TYPES;
	}
	
	/**
	 * Keys are matched by identity (==) in getProperty and setProperty, so callers must pass these
	 * exact constants.
	 */
	public static final Object PROP_EXITS = "Behavior.LOC";
	public static final Object PROP_INI_DELAY = "Behavior.INI_DELAY";
	public static final Set<Object> PROP_TYPES = Sets.appendLHS( GeomComposite.PROP_TYPES, PROP_EXITS, PROP_INI_DELAY );
	
	public Object getProperty( Object key ) {
		if( key == PROP_EXITS )
			return getExits();
		if( key == PROP_INI_DELAY )
			return getInitialDelay();
		return super.getProperty( key );
	}
	
	/**
	 * Values are cast without a check, and keys this class does not handle are delegated to the
	 * base class.
	 */
	public <T> void setProperty( Object key, T val ) {
		if( key == PROP_EXITS )
			setExits( (Collection<EgressDoor>)val );
		else if( key == PROP_INI_DELAY )
			setInitialDelay( (ICurve)val );
		else
			super.setProperty( key, val );
	}
	
	private static final long	serialVersionUID	= 1L;
}
