/*
 * Acts as the top-level container, holding only Behavior members and keeping a default "Goto Any
 * Exit" behavior with no chosen exits. The default is added on construction, on reset, and when
 * restoreFrom a BehaviorRoot leaves it empty.
 */
package merlin.data.egress.scripting;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class BehaviorRoot extends GeomComposite<Behavior> {
	
	public BehaviorRoot() {
		super( Intl.intl( "Behaviors" ) );
		addDefault();
	}
	
	public void addDefault() {
		add( new Behavior( Intl.intl( "Goto Any Exit" ) ) );
	}
	
	public void restoreFrom( BehaviorRoot src ) {
		super.restoreFrom( src );
		if( isEmpty() )
			addDefault();
	}

	public Composite newGroup( String name ) {
		return null;
	}
	
	private static final Predicate<ICompElement> s_filter = new TypeFilter( Behavior.class );

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}
	
	public void reset() {
		// Pausing updates makes the clear and the re-added default fire together instead of
		// reporting an empty root in between.
		pauseUpdates();
		clear();
		addDefault();
		resumeUpdates();
	}
	
	private static final long	serialVersionUID	= 1L;
}
