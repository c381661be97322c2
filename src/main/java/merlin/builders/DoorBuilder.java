/*
 * Holds the settings for placing one egress door and turns them into a door search result, which
 * it caches. The settings are a center point, an optional second point, the maximum width and
 * depth, and a force-as-exit flag. Each setter stores its value under lock(), drops the cached
 * search and fires its change key. getSearchResult reruns EgressDoor.findDoor under a read lock
 * only when the cache is dirty. addDoor runs the current result through UIHook, adding it to the
 * model in one undo step and advancing the door name generator.
 */
package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** Tracks the current building process for an egress door.
 *	The door's name will come from the door name generator.
 */
public class DoorBuilder extends MerlinProps
{
	public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
	public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
	public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
	public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
	public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";




	private final MerlinData d_data;
	/**
	 * The search starts from this point. It is converted to Geometry.LENGTH_UNIT before each
	 * search.
	 */
	private UnitPoint3D d_p1 = new UnitPoint3D( 0, 0, 0, SI.METER );
	/**
	 * Null selects the auto-detect search in getSearchResult, and a point selects the directed
	 * search.
	 */
	private UnitPoint3D d_p2 = null;
	/**
	 * Sent to the auto-detect search as the upper bound of a 0..max width range, after conversion
	 * to model length units.
	 */
	private UnitDouble d_maxWidth = new UnitDouble( 32, NonSI.INCH );
	private UnitDouble d_maxDepth = new UnitDouble( 10, NonSI.INCH );
	private UnitDouble d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;
	private boolean d_forceAsExit = false;

	/**
	 * Starts true, so the first getSearchResult call runs a search. A null d_doorSearch with the
	 * flag false means the last search found no door, and that null is returned until a setter
	 * dirties the cache again.
	 */
	private boolean d_doorSearchDirty = true;
	private EgressDoor.SearchResult d_doorSearch = null;


	// construction

	public DoorBuilder( MerlinData data )
	{
		d_data = data;
	}


	// properties

	public UnitDouble getMaxWidth()
	{	return d_maxWidth;
	}
	public void setMaxWidth( UnitDouble w )
	{
		// When lock() fails, the setter returns with the value, cache and listeners untouched.
		// release() is reached only after a successful lock.
		if ( !lock() )
			return;

		d_maxWidth = w;
		// The cache is cleared before the event fires, so a listener that calls getSearchResult
		// gets a search with the new width.
		markSearchDirty();
		firePropChanged( WIDTH_CHANGED );

		release();
	}

	public UnitDouble getMaxDepth()
	{	return d_maxDepth;
	}
	public void setMaxDepth( UnitDouble d )
	{
		if ( !lock() )
			return;

		d_maxDepth = d;
		markSearchDirty();
		firePropChanged( DEPTH_CHANGED );

		release();
	}


	public boolean isForceAsExit()
	{	return d_forceAsExit;
	}
	public void setForceAsExit( boolean b )
	{
		if ( !lock() )
			return;

		d_forceAsExit = b;
		markSearchDirty();
		firePropChanged( FORCEEXIT_CHANGED );

		release();
	}


	/** Door center location, if not over a wall location gets wall over location.
	 */
	public UnitPoint3D getP1()
	{	return d_p1;
	}
	public void setP1( UnitPoint3D pt )
	{
		if ( !lock() )
			return;

		d_p1 = pt;

		markSearchDirty();
		firePropChanged( LOC_CHANGED );

		release();
	}


	public UnitPoint3D getP2()
	{	return d_p2;
	}
	/** When null, auto detect door location & side.
	 *	Otherwise set a door from door marker to the specified point.
	 */
	public void setP2( UnitPoint3D pt )
	{
		if ( !lock() )
			return;

		// Passing null here switches the builder back to auto-detect.
		d_p2 = pt;

		markSearchDirty();
		firePropChanged( LOC_CHANGED );

		release();
	}


	/**
	 * Called by every setter and after a door is added.
	 */
	private void markSearchDirty()
	{
		d_doorSearchDirty = true;
		d_doorSearch = null;
	}

	public EgressDoor.SearchResult getSearchResult()
	{
		// The read lock is held for the whole search and released in finally, even if findDoor
		// throws.
		d_data.beginRead();
		try
		{
			if ( d_doorSearchDirty )
			{
				if ( null == d_p2 )
					// auto detect
					d_doorSearch = EgressDoor.findDoor( d_data, d_p1.getPoint3dValue( Geometry.LENGTH_UNIT ),
											d_data.doorNameGen.getCurrentName(), d_forceAsExit,
											0, d_maxWidth.getValue( Geometry.LENGTH_UNIT ),
											0, d_maxDepth.getValue( Geometry.LENGTH_UNIT ),
									 		d_maxEdgeAngle.getValue( SI.RADIAN ), false );
				else
				{
					// let user specify a door direction
					Point3d loc1 = d_p1.getPoint3dValue( Geometry.LENGTH_UNIT );
					Point3d loc2 = d_p2.getPoint3dValue( Geometry.LENGTH_UNIT );
					// The last number passed is half the gap between the two points, e.g. p1
					// (0,0,0) and p2 (2,0,0) give 1.0.
					d_doorSearch = EgressDoor.findDoor( d_data, loc1, loc2,
														d_data.doorNameGen.getCurrentName(),
														d_forceAsExit,
														d_maxEdgeAngle.getValue( SI.RADIAN ),
														loc1.distance( loc2 )*.5, false );
				}

				// Cleared only after findDoor returns, so if it throws, the next call searches
				// again.
				d_doorSearchDirty = false;
			}

			// Null when no door was found.
			return d_doorSearch;
		}
		finally
		{	d_data.endRead();
		}
	}


	// mutators

	public boolean isValidDoor()
	{
		// Can trigger a search when the cache is dirty.
		return null != getSearchResult();
	}
	public void addDoor( Component source )
	{
		// The result is captured here and used by the operation. When it is null, no operation is
		// queued.
		final EgressDoor.SearchResult searchResult = getSearchResult();
		if ( null != searchResult )
		UIHook.run( source, "DoorBuilder.addDoor", new AMerlinOp()
		{
			@Override
			public void run( MerlinApp app, MerlinData doc )
			{
				d_data.beginWrite();
				try
				{
					addDoorToModel( d_data, searchResult );
					// The name changes after the door is added, and the cached result still
					// carries the old name and the now-existing door, so the cache is dropped.
					d_data.doorNameGen.nextName();
					markSearchDirty();
				}
				finally
				{	d_data.endWrite();
				}
			}

		}, UIHook.RETAIN_MODELESS_OPS );
	}








	// local utilities


	private static EgressRoom toRoom( EgressDoor door )
	{
		// Wraps the door's geometry in an unnamed room so SubtractAction can cut it out of
		// existing rooms.
		Model model = door.getGeom().asModel();
		return new EgressRoom( "", model );
	}

	/**
	 * 	Add the found door to the model.
	 * 	A thick door lying within a single room is disconnected and its
	 *  area is subtracted from the existing spaces first.
	 *
	 * @param data
	 */
	private static void addDoorToModel( MerlinData data, EgressDoor.SearchResult sr )
	{
		// Undo.begin and Undo.end bracket the disconnect, the subtraction and the addition, so all
		// three undo as one "New Door" step.
		Undo.begin( Intl.intl("New Door") );
		// The case is a thick door whose two sides are the same room.
		if ( !sr.door.isThin() && sr.door.getRoom1() == sr.door.getRoom2() )
		{
			// disconnect from rooms - this isn't between regions
			EgressDoor door = sr.door;
			// The loop walks a copy, so disconnectFrom is never called while iterating the door's
			// own connection collection.
			for ( IEgressObj obj : new ArrayList<>( door.getConnections() ) )
				door.disconnectFrom(obj);

			EgressRoom candidate = toRoom(sr.door);
			SubtractAction.subtract(MerlinApp.getApp(), data, Arrays.asList(candidate) );
		}

		// The door is added after its footprint has been subtracted.
		NewCompUtil.addEgressComp( data, sr.door );
		Undo.end( data );
	}
}
