/*
 * Represents a behavior step that targets a point on a face of a room's geometry, with an arrival
 * radius drawn as a filled circle in that face's plane. The object keeps the point, the radius,
 * the room and the face normal. findRoom derives room and normal in one of two ways: it projects a
 * point onto nearby room polygons, or it crosses a short segment through them. updateTopo, the
 * geometry transform and the location drag handle all depend on findRoom, while setGeom writes an
 * edited WaypointGeometry back into the fields. Property access and restore go through the
 * setters, so change events fire.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSegRTreeTest;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;

public class GotoWaypoint extends NamedMerlinObj implements IBehaviorAction, IEgressObj, IDestination 
{
	static final long serialVersionUID = 1L;

	/**
	 * Property keys are compared by identity in getProperty and setProperty, so callers must pass
	 * these exact constants.
	 */
	public static final Object PROP_LOC = "WaypointGoal.LOC", PROP_ARRIVE_RADIUS = "WaypointGoal.ARRIVE_RADIUS";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(MerlinData.VISIBILITY, NAME, PROP_LOC, PROP_ARRIVE_RADIUS);
	
	private boolean d_visible = true;
	
	private Point3d d_location;
	private UnitDouble d_arriveRadius;
	/**
	 * The room is left out of default serialization; writeTopology and readTopology carry it
	 * separately.
	 */
	private transient IEgressOccupiable d_room;
	/**
	 * Normal of the face holding the point; it orients the drawn circle and is reset to +Z when
	 * the room is disconnected.
	 */
	private Vector3d d_normal;

	public GotoWaypoint(String name, Point3d loc, IEgressOccupiable room, Vector3d roomNorm, UnitDouble arriveRadius) {
		super(name);
		d_location = loc;
		d_room = room;
		d_normal = roomNorm;
		d_arriveRadius = arriveRadius;
	}
	
	@Override
	public String getSetName() {
		return super.getName();
	}
	
	@Override
	public String getName() 
	{
		// With no explicit name set, a label is generated from the location; getSetName returns
		// the raw name, which may be null.
		String superName = super.getName();
		if (superName == null)
			superName = String.format(Intl.intl("Goto %s"), format(d_location));
		return superName;
	}
	
	private static String format(Point3d pt) 
	{
		// Each coordinate is converted from the internal length unit to the app's display unit and
		// printed with one decimal.
		Unit internalUnit = Geometry.LENGTH_UNIT;
		Unit externalUnit = MerlinApp.getApp().getUnitSystem().getLength();
		return String.format("(%.1f, %.1f, %.1f) %s", UnitDouble.convert(pt.x, internalUnit, externalUnit), UnitDouble.convert(pt.y, internalUnit, externalUnit), UnitDouble.convert(pt.z, internalUnit, externalUnit), externalUnit);
	}

	@Override
	public boolean isVisible() {
		return d_visible;
	}
	
	@Override
	public void setVisible(boolean aValue) 
	{
		if (d_visible != aValue)
		{
			d_visible = aValue;
			changedEvt(MerlinData.VISIBILITY);
		}
	}

	/**
	 * Waypoints may only be placed under a Behavior parent.
	 */
	public boolean accept(MerlinData data, Composite parent) {
		return parent instanceof Behavior;
	}
	
    @Override
	public void writeTopology(ObjectOutputStream os) throws IOException {
    	os.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream is) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable)is.readObject();
	}	

    @Override
	public void connectTo(IEgressObj connectable) {
    	if (connectable instanceof IEgressOccupiable) {}
	}
	
    /**
     * Only the current room is handled here; clearing it also resets the normal to +Z, so the
     * circle is drawn horizontal.
     */
    @Override
	public void disconnectFrom(IEgressObj connectable) {
    	if (connectable == d_room) {
    		d_room = null;
    		d_normal = GeomConstants.VEC3D_ZPOS;
    		changedEvt();
    	}
	}
	
    @Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
    	return new Class[] { IEgressOccupiable.class };
	}
	
    @Override
	public Collection<? extends IEgressObj> getConnections() {
		return d_room == null ? Collections.EMPTY_LIST : Arrays.asList(new IEgressOccupiable[] { d_room });
	}
	
    /**
     * There is a single room slot, open only while no room is set, whatever objType is asked for.
     */
    @Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> objType) {
		return d_room == null;
	}
	
    @Override
	public boolean updateTopo() 
	{
    	// Casts a segment from 1e-06 above to 1e-06 below the point, so only faces passing that
    	// close to it are hit. On a hit, the location snaps onto the face. On a miss, the current
    	// room is kept, and true is returned either way.
    	FindResult res = findRoom((MerlinData) getDomain(), new Point3d(d_location.x, d_location.y, d_location.z + 1e-06), new Point3d(d_location.x, d_location.y, d_location.z - 1e-06), true);
    	if (res != null) {
        	d_room = res.room;
        	d_normal = res.faceNormal;
        	d_location = res.p;
        	changedEvt();
    	}
		return true;
	}

	@Override
	public IUnreachable getUnreachable(IEgressComp comp) 
	{
    	// Returns null when the component is connected to this waypoint; otherwise it returns a
    	// provider that builds a critical error naming whichever restricted object is passed in.
    	if (MerlinUtil.areConnected(comp, this))
    		return null;
    	return new IUnreachable() {
    		public SimError getError(IMerlinObj restricted) {
    			String name = MerlinUtil.getName(restricted);
    			return new SimError(SimError.Level.CRITICAL, String.format(Intl.intl("\"%s\" cannot reach the next waypoint."), name), String.format(Intl.intl("Move \"%s,\" move the next waypoint, or connect their rooms."), name), restricted, GotoWaypoint.this);
    		}
    	};
	}

	@Override
	public Collection<? extends IEgressComp> getExitComponents() {
		return d_room == null ? Collections.EMPTY_LIST : Arrays.asList(new IEgressOccupiable[] { d_room });
	}
	
    /**
     * Holds the matched room, the normal of the matched polygon, and the point found on that
     * polygon.
     */
    public static class FindResult
    {
    	public final IEgressOccupiable room;
    	public final Vector3d faceNormal;
    	public final Point3d p;
    	
    	public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p) {
    		this.room = room;
    		this.faceNormal = faceNormal;
    		this.p = p;
    	}
    }

	/**
	 * Candidate rooms come from a point search with tolerance 1e-06. Each candidate's faces are
	 * split into polygons, and p is projected onto each one. A projection is kept when it lies
	 * inside its polygon and is nearer than the best so far; for example, p at 0.3 above an
	 * enclosing face scores 0.09. Returns null when nothing qualifies.
	 */
	public static FindResult findRoom(MerlinData data, Point3d p, boolean onlyVisible) 
	{
		FindResult closest = null;
		double dist_best = Double.MAX_VALUE;

	    // find a room using a point test
	    final PointGeomFinder iter = new PointGeomFinder(p, 1e-06, IEgressOccupiable.class);
	    data.geomLocation.getLocator().find(iter.test, iter.result, onlyVisible);
		for (Map.Entry roomEntry : (Set<Map.Entry>) iter.getResults().entrySet())
		{				
			Collection<?> faces = GeomUtil.explode(((IEgressOccupiable) roomEntry.getKey()).getGeom(), new Class[] { IFace.class });
			for (Object face : faces)
			{
				Collection<? extends IPolygon> polys = getPolys((IFace) face);
				for (IPolygon poly : polys)
				{				
					Point3d pPoly = poly.project(p);
					// Squared distances avoid square roots, and the strict < lets the first of
					// equally near polygons win.
					if (pPoly.distanceSquared(p) < dist_best && poly.classify(pPoly, 1e-06).positive) {
						dist_best = pPoly.distanceSquared(p);
						closest = new FindResult((IEgressOccupiable) roomEntry.getKey(), poly.getNormal(), pPoly);
					}	
				}
			}
		}
		return closest;
	}
	
	/**
	 * Intersects segment p0–p1 with each candidate polygon and keeps the hit nearest p0. In
	 * updateTopo p0 is the upper end, so the highest crossing face wins.
	 */
	public static FindResult findRoom(MerlinData data, Point3d p0, Point3d p1, boolean onlyVisible) 
	{
		FindResult closest = null;
		double dist_best = Double.MAX_VALUE;

	    final LineSegRTreeTest test = new LineSegRTreeTest(p0, p1);
	    final CollResult result = new CollResult(IEgressOccupiable.class);
	    data.geomLocation.getLocator().find((ITest) test, result, onlyVisible);
	    for (IEgressOccupiable obj : (Collection<IEgressOccupiable>) (Collection) result.coll)
	    {
	    	Collection<?> faces = GeomUtil.explode(obj.getGeom(), new Class[] { IFace.class });
	    	for (Object face : faces)
	    	{
	    		Collection<? extends IPolygon> polys = getPolys((IFace) face);
	    		for (IPolygon poly : polys)
	    		{		    			
	    			Point3d pIsect = getIsect(poly, p0, p1);
	    			if (pIsect != null) {
		    			double dist = pIsect.distanceSquared(p0);
		    			if (dist < dist_best)
		    			{	
		    				dist_best = dist;
		    				closest = new FindResult(obj, poly.getNormal(), pIsect);
		    			}
	    			}
	    		}
	    	}
	    }
	    
	    return closest;
	}
	
    /**
     * Polygons are used as they are; any other face is triangulated through GeomUtil.getTriangles
     * with the value 0.1.
     */
    private static Collection<? extends IPolygon> getPolys(IFace face)
    {
    	if (face instanceof IPolygon) 
    		return Arrays.asList((IPolygon)face);
    	return GeomUtil.getTriangles(0.1, new IFace[] { face });
    }
    
    /**
     * Returns null when the segment misses the plane within 1e-06 or the crossing falls outside
     * the polygon.
     */
    private static Point3d getIsect(IPolygon poly, Point3d p0, Point3d p1)
    {
    	Point3d pIsect = Inter3D.lineSegPlaneIntersection(p0, p1, poly.getPlane(), 1e-06);
    	if (pIsect == null) return null;
		if (poly.classify(pIsect, 1e-06).positive)
			return pIsect;
    	return null;
    }
	
	/**
	 * The clone serves as the snapshot that restoreFrom later copies back.
	 */
	public Object getRestoreObj() {
		return clone();
	}

	/**
	 * Objects of other types are ignored. Fields are copied directly between pauseUpdates and
	 * resumeUpdates, then both a topology change and a general change are raised.
	 */
	public void restoreFrom(Object restoreObj) 
	{
		if (!(restoreObj instanceof GotoWaypoint)) return;
		GotoWaypoint restore = (GotoWaypoint)restoreObj;
				
		pauseUpdates();
	    super.setName(restore.getName()); // call super so we don't use the transactional name setter
		d_arriveRadius = restore.d_arriveRadius;
		d_location = restore.d_location;
		d_room = restore.d_room;
		d_normal = restore.d_normal;
		d_visible = restore.d_visible;
		changedEvt(MerlinData.TOPOLOGY);
		changedEvt();
		resumeUpdates();
	}

	@Override
	public Set<Object> getPropTypes(int aGeomType) {
		return PROP_TYPES;
	}
	
	@Override
	public Object getProperty(Object aPropType) 
	{
		// Unknown keys yield NOT_SUPPORTED rather than null.
		if (aPropType == NAME) 
			return getName();
		else if (aPropType == MerlinData.VISIBILITY) 
			return isVisible();
		else if (aPropType == PROP_LOC) 
			return getLocation();
		else if (aPropType == PROP_ARRIVE_RADIUS) 
			return getArriveRadius();
		
		return ICompElement.NOT_SUPPORTED;
	}
	
	@Override
	public <T> void setProperty(Object aPropType, T aValue) 
	{
		// Unknown keys are ignored, and each value must have the type the matching setter expects
		// or the cast fails.
		if (aPropType == NAME) 
			setName((String)aValue);
		if (aPropType == MerlinData.VISIBILITY) 
			setVisible((Boolean)aValue);
		if (aPropType == PROP_LOC) 
			setLocation((Point3d)aValue);
		if (aPropType == PROP_ARRIVE_RADIUS) 
			setArriveRadius((UnitDouble)aValue);
	}
	
	public Point3d getLocation() {
		return d_location;
	}
	
	public void setLocation(Point3d aLoc) {
		// Setting an equal point does nothing. Otherwise a topology change is raised as well,
		// since the point may now lie in another room.
		if (!d_location.equals(aLoc))
		{
			pauseUpdates();
			d_location = aLoc;
			changedEvt(MerlinData.TOPOLOGY);
			changedEvt();
			resumeUpdates();
		}
	}	
	
	/**
	 * Stores point and normal. When the room changes and the waypoint belongs to a domain, both
	 * sides are disconnected from the old room before the new room is asked to connect.
	 */
	protected void setLocation(IEgressOccupiable room, Vector3d roomNorm, Point3d loc)
	{
		d_location = loc;
		d_normal = roomNorm;
		if (room != d_room)
		{
			// Without a domain, only the field is switched and no connect or disconnect calls are
			// made.
			if (getDomain() != null)
			{
				if (d_room != null) {
					d_room.disconnectFrom(this);
					this.disconnectFrom(d_room);
				}
				if (room != null)
					room.connectTo(this);
			}
			d_room = room;
		}
		changedEvt();
	}

	public IEgressOccupiable getRoom() {
		return d_room;
	}
	
	public Vector3d getRoomNorm() {
		return d_normal;
	}

	public UnitDouble getArriveRadius() {
		return d_arriveRadius;
	}
	
	public void setArriveRadius(UnitDouble aRadius) {
		// Setting an equal radius fires no event.
		if (!d_arriveRadius.equals(aRadius))
		{
			d_arriveRadius = aRadius;
			changedEvt();
		}
	}
	
	// geometry
	
	@Override
	public IGeom getGeom() {
		// Builds fresh geometry on every call, with the radius converted to the internal length
		// unit.
		return new WaypointGeometry(d_room, d_normal, d_location, d_arriveRadius.getValue(Geometry.LENGTH_UNIT));
	}
	
	@Override
	public void setGeom(IGeom aGeom) {
		// A WaypointGeometry updates radius, room, normal and point in one paused update. A plain
		// Point only moves the location through the public setter, leaving room and normal as they
		// are.
		if (aGeom instanceof WaypointGeometry)
		{
			WaypointGeometry geom = (WaypointGeometry)aGeom;
			pauseUpdates();
			setArriveRadius(new UnitDouble(geom.arriveRadius, Geometry.LENGTH_UNIT));
			setLocation(geom.room, geom.normal, geom.location);
			resumeUpdates();
		}
		else if (aGeom instanceof Point)
			setLocation(((Point)aGeom).loc);
	}
	
    // properties
    
    private static final Color BASE_COLOR = Color.RED;
    
    // rendering
    
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps aProps) {
		IGeom realGeom = getGeom();
		PropsBuilder props = new PropsBuilder();
		props.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
		props.add(new IPrimProps.Face(BASE_COLOR, null, 0));
		props.add(new IPrimProps.Vertex(Color.BLACK, 8));
		return new DisplayGeom(realGeom, props);
	}
    
    // geom class

    protected static class WaypointGeometry extends GeomGroup
    {
    	/**
    	 * Immutable snapshot; edits create a new instance rather than changing these fields.
    	 */
    	public final IEgressOccupiable room;
    	public final Vector3d normal;
    	public final Point3d location;
    	public final double arriveRadius;
    	
    	public WaypointGeometry(IEgressOccupiable aRoom, Vector3d aRoomNorm, Point3d aLoc, double aArriveRadius) {
    		super(generateGeoms(aLoc, aArriveRadius, aRoomNorm));
    		room = aRoom;
    		location = aLoc;
    		normal = aRoomNorm;
    		arriveRadius = aArriveRadius;
    	}
    	
    	/**
    	 * The three children are the circle outline, a filled Area of the same circle with the
    	 * same transform, and the centre point.
    	 */
    	private static List<IGeom> generateGeoms(Point3d aLoc, double aArriveRadius, Vector3d aRoomNorm)
    	{
    		ShapeGeom circle = generateCircle(aLoc, aArriveRadius, aRoomNorm);
    		Area area = new Area(circle.shape);
    		ShapeGeom filledCircle = new ShapeGeom(area, circle.lwXform);
        	Point locPt = new Point(aLoc);
        	return Arrays.asList(new IGeom[] { circle, filledCircle, locPt });
    	}
    	
    	private static ShapeGeom generateCircle(Point3d aLoc, double aArriveRadius, Vector3d aRoomNorm)
    	{
    		// The plane through the origin supplies only a rotation. The translation is applied
    		// after it, so the circle is centred at the origin, turned into the face plane, then
    		// moved to aLoc.
    		Plane3d circPlane = new Plane3d(aRoomNorm, new Point3d(0, 0, 0));
    		Ellipse2D circle = ShapeUtil.newCircle(aArriveRadius);
    		Matrix4d xform = Util.translateMat(aLoc.x, aLoc.y, aLoc.z);
    		xform.mul(Util.getLocalToWorldXform(circPlane));
    		return new ShapeGeom(circle, xform);
    	}

    	@Override
    	public WaypointGeometry transform(Matrix4d xform, IGeom.XformOp op) {
    		// The radius vector's length after the transform becomes the new radius; for example,
    		// a uniform scale of 2 turns 1.5 into 3.
    		Vector3d arriveRadVec = new Vector3d(arriveRadius, 0, 0);
			Vector3d newArriveRadVec = Util3D.xform(xform, arriveRadVec);
			double newArriveRad = newArriveRadVec.length();
    		
    		Point3d transLoc = Util3D.xform(xform, location);

    		// Looks up the room among visible rooms at the transformed point. The point itself is
    		// kept rather than snapped onto the face, and with no room the normal falls back to
    		// +Z.
    		FindResult room = findRoom(MerlinApp.getApp().getData(), transLoc, true);
    		if (room == null)
    			return new WaypointGeometry(null, GeomConstants.VEC3D_ZPOS, transLoc, newArriveRad);
    		
    		return new WaypointGeometry(room.room, room.faceNormal, transLoc, newArriveRad);
    	}
		
		/**
		 * Returns two handles: one resizes the radius and one moves the location.
		 */
		public Collection<? extends IHandle> generateManipHandles() {
			return Arrays.asList(new IHandle[] {
				new RadiusHandle(this),
				new LocationHandle(this),
			});
		}
		
		private static class RadiusHandle implements IHandle
		{
			private WaypointGeometry d_geom;
			public RadiusHandle(WaypointGeometry aGeom) {
				d_geom = aGeom;
			}

			@Override
			public boolean equals(Object aHandle) {
				// Any RadiusHandle counts as equal, even one built for another geometry.
				return aHandle == this || aHandle instanceof RadiusHandle;
			}

			@Override
			public IGeom getGeom() {
				return generateCircle(d_geom.location, d_geom.arriveRadius, d_geom.normal);
			}

			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return null;
			}

			public ISnapConstraint getConstraint(Point3d aPt) {
				// Picks are held to the circle's own plane through its centre.
				return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
			}

			public void begin(Point3d aPt, ISnapConstraint aConstraint) { }

			@Override
			public WaypointGeometry modify(Point3d aPt) throws Exception {
				// The new radius is the distance from the pick to the centre; for example, a pick
				// at (3,4,0) around the origin gives 5. The latest geometry is kept so that end
				// returns it.
				double newArriveRadius = aPt.distance(d_geom.location);
				d_geom = new WaypointGeometry(d_geom.room, d_geom.normal, d_geom.location, newArriveRadius);
				return d_geom;
			}

			@Override
			public WaypointGeometry end() {
				return d_geom;
			}
		}
		
		private static class LocationHandle implements IHandle
		{
			private WaypointGeometry d_geom;
			public LocationHandle(WaypointGeometry aGeom) {
				d_geom = aGeom;
			}

			@Override
			public boolean equals(Object aHandle) {
				return aHandle == this || aHandle instanceof LocationHandle;
			}
			
			@Override
			public IGeom getGeom() {
				return new Point(d_geom.location);
			}

			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				// Snapping only targets faces of occupiable objects.
				return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
			}

			public ISnapConstraint getConstraint(Point3d aPt) {
				return null;
			}			

			public void begin(Point3d aPt, ISnapConstraint aConstraint) { }

			@Override
			public WaypointGeometry modify(Point3d aPt) throws Exception {
				MerlinData data = MerlinApp.getApp().getData();
				// The room search runs under a read lock released in finally. Hidden rooms are
				// searched too, and a pick off every room throws, rejecting the move. Otherwise
				// the point snaps onto the face, takes that face's normal and keeps the radius.
				data.beginRead();
				try {
		    		FindResult room = findRoom(MerlinApp.getApp().getData(), aPt, false);
		    		if (room == null)
		    			throw new Exception();
					d_geom = new WaypointGeometry(room.room, room.faceNormal, room.p, d_geom.arriveRadius);
					return d_geom;
				} finally {
					data.endRead();
				}
			}

			@Override
			public WaypointGeometry end() {
				return d_geom;
			}
		}
    }
}
