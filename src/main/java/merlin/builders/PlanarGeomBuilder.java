package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.theUtil;

/** Context for building new 2D geometry.
 *	Each subclass manages manual set up on screen
 *	or can accept user provided custom gemetry.
 *
 *	Provide an isReadyToBegin method to determine when we can create the
 *	new geometry.  The geometry lies on a horizontal working plane.
 *
 *	Also supports boolean add & subtract ops.
 */
public abstract class PlanarGeomBuilder extends MerlinProps implements Observer
{
	public static final Object Z_LOC = "PlanarGeomBuilder.Z_LOC";
	public static final Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED";
	public static final Object NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE";

	/** Delivered when the nav builder generated navigation geometry.
	 *	If no geometry is ready, it won't be delivered.  Use isReadyToBegin to determine if geometry is built.
	 */
	public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
	/** Delivered when the nav builder is cancelled. */
	public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";
	/** Delivered when the boolean op is changed. */
	public static final Object BOOLEAN_OP_CHANGED = "PlanarGeomBuilder.BOOLEAN_OP_CHANGED";


	/** Indicates the result of using Egress Builder should be adding to navigable area data structure. */
	public static final int     BO_ADD = 0;
	/** Indicates the result of using Egress Builder should be subtracting from navigable area data structure. */
	public static final int     BO_SUB = 1;

	private final MerlinData d_data;
	/** Callback for asking the user questions. */
	private final IResponder<String> d_responder;
	private final WorkingPlane d_workingPlane;
	private int d_bo = BO_ADD;


	// conditions, properly protected

	/** @return a Java shape that can be converted to a 3D mesh or null when
	 *	a shape isn't specified yet (for example, a polygon without
	 *	at least 3 points).
	 */
	public abstract Shape getShape();

	/** Clear out the current builder. */
	protected abstract void reset();

	/** @return true if there's a geometry that can be used to build.  False if there's nothing to draw with. */
	public abstract boolean isReadyToBegin();



	public PlanarGeomBuilder( MerlinData data, IResponder<String> responder, WorkingPlane wp )
	{
		d_data = data;
		d_responder = responder;

		d_workingPlane = wp;
		// Every notification from the working plane is re-fired as Z_LOC.
		wp.addWeakObserver( this );
	}

	/** @see java.util.Observer */
	@Override
	public void update( Observable o, Object arg )
	{	firePropChanged( Z_LOC );
	}


	// access

	/** @return Generates next top level name. */
	protected INameGenerator getNameGenerator()
	{	return d_data.roomNameGen;
	}

	protected MerlinData getModel()
	{	return d_data;
	}


	/** Controls the 2D plane's location. */
	public void setZLoc( UnitDouble val )
	{	d_workingPlane.setZLoc( val );
	}

	/** @return The plane's location. */
	public UnitDouble getZLoc()
	{	return d_workingPlane.getZLoc();
	}

	/**
	 * The value is not checked. addGeom adds only for BO_ADD and subtracts for any other value,
	 * but checks occupants only for BO_SUB.
	 */
	public void setBooleanOp( int bo )
	{
		if ( !lock() )
			return;

		d_bo = bo;
		firePropChanged( BOOLEAN_OP_CHANGED );

		release();
	}
	public int getBooleanOp()
	{	return d_bo;
	}





	// construction & configuration

	/** Cancel the effort and clean up.
	 *	Fires a CANCELLED PropertyChangeEvent.
	 */
	public void cancel()
	{
		// reset() runs before CANCELLED fires, so listeners see the cleared builder.
		pause();
		reset();
		firePropChanged( CANCELLED );
		resume();
	}

	/** Shared implementation for adding new geometry to the model. */
	protected void addGeom( Component source )
	{
		// All inputs are read here, before the op runs, so later builder changes do not affect
		// this addition.
		final Shape shape = getShape();
		// The plane is z = zLoc: normal (0,0,1) with offset -z, so zLoc 3 m gives (0, 0, 1, -3).
		final Plane3d plane = new Plane3d( 0, 0, 1, -getZLoc().getValue( Geometry.LENGTH_UNIT ) );
		final IResponder<String> responder = d_responder;
		final int op = getBooleanOp();
		final INameGenerator nameGenerator = getNameGenerator();

		UIHook.run( source, "PlanarGeomBuilder.addGeom", new AMerlinOp()
		{
			@Override
			public void run( MerlinApp app, MerlinData doc )
			{
				// force the shape onto the plane
				Matrix4d xform2World = Util.getLocalToWorldXform( plane );
				List<Point3d> cloud = ShapeUtil.getBoundary3D( shape, xform2World, .1 );

				Model model = new Model();
				model.addPolygonFace( 0, plane, cloud.toArray( new Point3d[0] ) );

				// assign every edge to group 1
				int parts[] = { 1 };
				for ( Object e : model.getEdges() )
					((Edge)e).groups = parts;


				// verify overlapping agents (being deleted) are ok with the user before proceeding
				final List<EgressAgent> agents;
				final EgressRoom newRoom;
				d_data.beginRead();
				try
				{
					String name = nameGenerator.getCurrentName();
					newRoom = new EgressRoom( name, model );

					if ( BO_SUB == op )
					{
						// The box test only finds candidates near the room's bounds. The
						// isWalkable check below keeps just the agents actually inside.
						AABoxTest boxTest = new AABoxTest( newRoom.getBounds(), 1.e-06 );

						List<EgressAgent> allIntersectingAgents = new ArrayList<>();
						CollResult agentResult = new CollResult( allIntersectingAgents, EgressAgent.class );
						d_data.agentOverlapDetector.getLocator().find( (ITest)boxTest, agentResult, true );
						// Reuses the empty list; no filtering or prompt is needed.
						if ( allIntersectingAgents.isEmpty() )
							// no extra work needed
							agents = allIntersectingAgents;
						else
						{
							// filter just the intersecting agents
							agents = new ArrayList<>();
							for ( EgressAgent agent : allIntersectingAgents )
								if ( newRoom.isWalkable( agent.getLocation() ) )
									agents.add( agent );

							// ask for help if intersection
							if ( !agents.isEmpty() )
							{
								final String title = Intl.intl( "Subtraction area contains occupants" );
								final String msg = String.format(
										"The area to be removed contains %d occupant(s).  Area you sure you\n"
										+ "want to remove the area and the occupants within?",
										agents.size() );
								final String[] options = new String[] { Intl.intl( "Yes" ), Intl.intl( "No" ) };

								// The prompt runs through doc.ui, with "No" as the default option.
								String option = doc.ui( () -> responder.getResponse( title, msg, options[1], options ) );

								// user declined
								if ( !options[0].equals( option ) )
									return;
							}
						}
					}
					else
						agents = Collections.EMPTY_LIST;
				}
				finally
				{	d_data.endRead();
				}


				// apply the change as a single undo step
				d_data.beginWrite();
				try
				{
					// Agent deletion and the area change form a single undo step.
					Undo.begin( op == BO_ADD ? Intl.intl("New Room") : Intl.intl("Subtract Area") );

					// remove agents first, if relevant
					if ( !agents.isEmpty() )
					{
						EntryPoint agentManager = EntryPointFactory.get(EgressAgent.class );

						// The agents are recorded for undo before they are deleted, so undoing
						// restores them.
						Undo.insertUndoEntry_add( d_data, (List<EgressAgent>)agents );
						for ( EgressAgent agent : agents )
							agentManager.delete( d_data, agent );
					}

					if ( op == BO_ADD )
						addArea( newRoom );
					else
						subArea( newRoom );

					Undo.end( d_data );
					// The name advances only after the change is applied, for subtraction as well
					// as addition.
					nameGenerator.nextName();
				}
				finally
				{	d_data.endWrite();
				}
			}
		}, UIHook.WAIT_FOR_OP | UIHook.RETAIN_MODELESS_OPS );
	}

	/** Add new area to the model with a random color, after removing its footprint from existing areas. */
	private void addArea( EgressRoom newRoom )
	{
		// make sure the new room doesn't exist in any walkable areas that already exist
		subArea( newRoom );

		// Only added areas get a color. Subtracted shapes are never added to the model.
		newRoom.setColor( theUtil.newRandomColor() );
		NewCompUtil.addEgressComp( d_data, newRoom );
	}

	private void subArea( EgressRoom newRoom )
	{
		SubtractAction.subtract( MerlinApp.getApp(), d_data, new EgressRoom[] { newRoom } );
	}
}
