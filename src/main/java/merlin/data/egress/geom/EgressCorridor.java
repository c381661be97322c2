package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.APrimitive;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class EgressCorridor extends AEgressComp implements Serializable, IEgressOccupiable {
	static final long serialVersionUID = 1L;
	
	/**
	 * UnitDouble defining the width of the corridor
	 */
	public static final Object WIDTH = "Corridor.WIDTH";
	/**
	 * DoorInfo for the first door of the corridor.
	 */
	public static final Object DOOR1 = "Corridor.DOOR1";
	/**
	 * DoorInfo for the second door of the corridor.
	 */
	public static final Object DOOR2 = "Corridor.DOOR2";
	/**
	 * DoorInfo for the upper door of the corridor.
	 */
	public static final Object TOP_DOOR = "Corridor.TOP_DOOR";
	/**
	 * DoorInfo for the bottom door of the corridor.
	 */
	public static final Object BOTTOM_DOOR = "Corridor.BOTTOM_DOOR";
	/**
	 * Approximate length of the corridor
	 */
	public static final Object LENGTH = "Corridor.LENGTH";
	/**
	 * The slope of the corridor as tan(theta), where theta is the angle of the slope
	 * Note: this implies that slope can be represented as rise / run
	 */
	public static final Object SLOPE = "Corridor.SLOPE";
	/**
	 * The set of all EgressCorridor properties
	 */
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES,
			WIDTH, LENGTH, SLOPE, DOOR1, DOOR2, TOP_DOOR, BOTTOM_DOOR, IEgressConnector.TRAVEL_DIR, SPEED_MODIFIER);
	
	/**
	 * Marker width meaning a door spans the full width of the corridor
	 */
	public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);

	/**
	 * Location parameter along the first door's edge around which the corridor is centred
	 */
	private double d_tloc;
	
	/**
	 * The width of the corridor
	 */
	private UnitDouble d_width;
	
	/**
	 * Legacy width of the first door; only read from older serialized data.  See {@link #d_door1}
	 */
	@Deprecated
	private UnitDouble d_door1Width;
	/**
	 * Legacy width of the second door; only read from older serialized data.  See {@link #d_door2}
	 */
	@Deprecated
	private UnitDouble d_door2Width;
	
	/**
	 * The room connected to the corridor at <code>d_attachedEdge1</code>.
	 * @deprecated replaced by {@link #d_door1}
	 */
	@Deprecated
	private transient IEgressOccupiable d_conn1;
	/**
	 * The room connected to the corridor at <code>d_attachedEdge2</code>.
	 * @deprecated replaced by {@link #d_door2}
	 */
	@Deprecated
	private transient IEgressOccupiable d_conn2;
	
	/**
	 * Legacy first edge of the corridor; only read from older serialized data.
	 * @deprecated replaced by {@link #d_door1}
	 */
	@Deprecated
	private LineSeg d_attachedEdge1;
	/**
	 * Legacy second edge of the corridor; only read from older serialized data.
	 * @deprecated replaced by {@link #d_door2}
	 */
	@Deprecated
	private LineSeg d_attachedEdge2;
	
	/**
	 * Information about the first door connecting to the corridor.
	 */
	private DoorInfo d_door1;
	/**
	 * Information about the second door connecting to the corridor.
	 */
	private DoorInfo d_door2;
	
	/**
	 * Optional (may be null) travel direction of the corridor
	 */
	private Vector2d d_dirVec;
	
	/**
	 * Information about how egress speed is modified in this corridor.
	 */
	private SpeedModifier d_speedModifier;
	
	/**
	 * All objects contained in the corridor
	 */
	private transient Set<IEgressObj> d_containedObjs;
	
	/**
	 * Current computed conflicts of the corridor
	 */
	private transient Collection<Pair<IEgressComp, IEgressComp.ConflictType>> d_conflicts;

	public EgressCorridor(String name, IEgressOccupiable room1, IEgressOccupiable room2, LineSeg edge1, LineSeg edge2,
			double tloc, UnitDouble width) {
		super(name);
		
		// A null door width means the door spans the full corridor width. Doors start open via a
		// constant true state.
		d_door1 = new DoorInfo(this, edge1, null, new ConstVariant<Boolean>(true), null, room1);
		d_door2 = new DoorInfo(this, edge2, null, new ConstVariant<Boolean>(true), null, room2);
		
		d_tloc = tloc;
		d_width = width;
		
		d_containedObjs = new LinkedIdentityHashSet<>();
		d_conflicts = Collections.emptyList();
		
		d_speedModifier = SpeedModifier.DEFAULT;
	}
	
	public EgressCorridor(String name, IEgressOccupiable room1, IEgressOccupiable room2, CorridorGeom geom) {
		super(name);
		
		// The doors must exist before setGeom, which writes edges and widths into them. d_width is
		// still null here, which newLenVal accepts.
		d_door1 = new DoorInfo(this, null, null, new ConstVariant<Boolean>(true), null, room1);
		d_door2 = new DoorInfo(this, null, null, new ConstVariant<Boolean>(true), null, room2);
		
		setGeom(geom, false);
		
		d_containedObjs = new LinkedIdentityHashSet<>();
		d_conflicts = Collections.emptyList();
		
		d_speedModifier = SpeedModifier.DEFAULT;
	}

	@Override
	public boolean propEquals(Object obj) {
		if(obj == this) return true;
		else if(!(obj instanceof EgressCorridor)) return false;
		EgressCorridor that = (EgressCorridor) obj;
		// Door equality here compares only the attached edges.
		return super.propEquals(that) && d_door1.equals(that.d_door1) && d_door2.equals(that.d_door2)
				&& d_tloc == that.d_tloc && theUtil.equal(d_dirVec, that.d_dirVec)
				&& d_containedObjs.equals(that.d_containedObjs);
	}
	
	/**
	 * Transient fields are rebuilt first, because defaultReadObject leaves them null.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		d_containedObjs = new LinkedIdentityHashSet<>();
		d_conflicts = Collections.emptyList();
		
		// handle deserializing doors stored in the legacy format
		if(d_door1 == null) {
			// Legacy data stores both doors in the old fields, so both door fields are null
			// together.
			assert d_door2 == null;
			// d_conn1 and d_conn2 are transient and therefore null here. Connections are filled in
			// later by readTopology.
			d_door1 = new DoorInfo(this, d_attachedEdge1, d_door1Width, new ConstVariant<Boolean>(true), null, d_conn1);
			d_attachedEdge1 = null;
			d_door1Width = null;
			d_conn1 = null;
			d_door2 = new DoorInfo(this, d_attachedEdge2, d_door2Width, new ConstVariant<Boolean>(true), null, d_conn2);
			d_attachedEdge2 = null;
			d_door2Width = null;
			d_conn2 = null;
		}
		
		// Data that predates the speed modifier gets the default.
		if(d_speedModifier == null) d_speedModifier = SpeedModifier.DEFAULT;
	}
	
	public void restoreFrom(Object that0) {
		pauseUpdates();
		super.restoreFrom(that0);
		EgressCorridor that = (EgressCorridor) that0;
		setGeom(that.getGeom());
		// setGeom does not touch connections, so they are copied separately.
		d_door1.conn = that.d_door1.conn;
		d_door2.conn = that.d_door2.conn;
		resumeUpdates();
	}
	
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		// readTopology must read these three objects in exactly this order.
		oos.writeObject(d_containedObjs);
		oos.writeObject(d_door1.conn);
		oos.writeObject(d_door2.conn);
	}
	@SuppressWarnings("unchecked")
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_containedObjs = (Set<IEgressObj>) ois.readObject();
		d_door1.conn = (IEgressOccupiable) ois.readObject();
		d_door2.conn = (IEgressOccupiable) ois.readObject();
	}

	/**
	 * Change the travel direction of the egress corridor (as affects the route the agent takes in the corridor)
	 * @param dir the new value for the direction of egress
	 */
	public void setDirection(EgressDoorDir dir) {
		Vector2d dirVec = null;
		if(dir != EgressDoorDir.ALL) {
			Point3d[] boundary = getGeom().getBoundary();
			// This line runs across the corridor at mid-length, from the midpoint of side [0]-[3]
			// to the midpoint of side [1]-[2]. The direction is checked against it as if it were a
			// door.
			LineSeg edge1 = new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]),
					Util3D.getMidPoint(boundary[1], boundary[2]));
			dirVec = dir.adjustForDoor(edge1);
		}
		
		// No event is fired when the direction is unchanged; ALL stores a null vector.
		if(theUtil.equal(dirVec, d_dirVec)) return;
		d_dirVec = dirVec;
		changedEvt();
	}
	
	/**
	 * @return the travel direction matching the current direction vector
	 */
	public EgressDoorDir getDirection() { return EgressDoorDir.toDir(d_dirVec); }

	/**
	 * Get the travel direction vector
	 * @return the vector indicating travel direction
	 */
	public Vector2d getDirectionVec() { return d_dirVec; }
	
	/**
	 * Set the travel direction vector for egress
	 * @param dirVec the direction in which agents may flow in the corridor (null indicates both)
	 */
	public void setDirectionVec(Vector2d dirVec) {
		if(theUtil.equal(dirVec, d_dirVec)) return;
		d_dirVec = dirVec;
		changedEvt();
	}
	
	/**
	 * @return always true
	 */
	@Override
	public boolean getOccupantsAllowed() { return true; }

	/**
	 * Get the speed modification properties for this corridor
	 * @return the speed modifier component
	 */
	public SpeedModifier getSpeedModifier() { return d_speedModifier; }
	
	/**
	 * Set the speed modification properties for the corridor
	 * @param speedModifier the speed modifier to set on this corridor
	 */
	public void setSpeedModifier(SpeedModifier speedModifier) {
		if(theUtil.equal(d_speedModifier, speedModifier)) return;
		d_speedModifier = speedModifier;
		changedEvt(false);
	}

	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable occ) {
		// Door 1 owns boundary [0]-[1] and door 2 owns [2]-[3]. A room connected at both ends gets
		// both edges.
		if(occ == d_door1.conn || occ == d_door2.conn) {
			Point3d[] boundary = getGeom().getBoundary();
			List<LineSeg3D> result = new ArrayList<LineSeg3D>(2);
			if(occ == d_door1.conn) result.add(new LineSeg3D(boundary[0], boundary[1]));
			if(occ == d_door2.conn) result.add(new LineSeg3D(boundary[2], boundary[3]));
			
			return result;
		}
		else return Collections.emptyList();
	}
	
	/**
	 * Add a (non-EgressComp) EgressObj as being connected to the corridor.
	 * @param eo the object to connect to the corridor; EgressComps are ignored, other types are added to the
	 * 		corridor's <code>d_containedObjs</code>
	 */
	public void connectTo(IEgressObj eo) {
		// Components connect through doors, not through the contained set.
		if(eo instanceof IEgressComp) return;
		
		d_containedObjs.add(eo);
		
		changedEvt();
	}
	
	/**
	 * Remove an association with the egress object from this corridor.
	 * @param obj the object to remove the association for
	 */
	public void disconnectFrom(IEgressObj obj) {
		// If a conflict with obj was removed, conflicts are recomputed without a geometry update
		// and appended.
		if(EgressGeomUtil.removeConflict(d_conflicts, obj)) {
			d_conflicts.addAll(computeConflicts(false, true));
		}
		
		// Rooms are unlinked from whichever door holds them, and the topology is marked dirty.
		// Other objects only leave the contained set.
		if(obj instanceof IEgressOccupiable) {
			IEgressOccupiable occ = (IEgressOccupiable) obj;
			
			if(occ == d_door1.conn) d_door1.conn = null;
			else if(occ == d_door2.conn) d_door2.conn = null;
			
			markTopoDirty();
		}
		else {
			d_containedObjs.remove(obj);
		}
		
		changedEvt();
	}

	public boolean hasOpenSpots(Class<? extends IEgressObj> type) { return true; }
	public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() { return d_conflicts; }
	
	/**
	 * Get the first door
	 * @return the {@link DoorInfo} describing a first door of the corridor
	 */
	public DoorInfo getDoor1() {
		return d_door1;
	}
	public void setDoor1(DoorInfo door1) {
		// Values are copied into the existing DoorInfo rather than replacing it. This keeps its
		// corridor back-reference and its connected room.
		d_door1.restoreFrom(door1);
	}
	
	/**
	 * Get the second door
	 * @return the {@link DoorInfo} describing a second door of the corridor
	 */
	public DoorInfo getDoor2() {
		return d_door2;
	}
	public void setDoor2(DoorInfo door2) {
		d_door2.restoreFrom(door2);
	}
	
	/**
	 * Return the {@link DoorInfo} that is at the top of the corridor.  The top is the door whose edge starts at the
	 * higher Z value.
	 * @return the {@link DoorInfo} that is on the top of this corridor
	 */
	public DoorInfo getTopDoor() { return isDoor1Bottom() ? d_door2 : d_door1; }
	/**
	 * The top and bottom setters resolve to door 1 or door 2 at call time, using the current Z
	 * order.
	 */
	public void setTopDoor(DoorInfo topDoor) {
		if(isDoor1Bottom()) setDoor2(topDoor);
		else setDoor1(topDoor);
	}
	
	/**
	 * Return the {@link DoorInfo} that is at the bottom of the corridor.  The bottom is the door whose edge starts at
	 * the lower or equal Z value.
	 * @return the {@link DoorInfo} that is on the bottom of this corridor
	 */
	public DoorInfo getBottomDoor() { return isDoor1Bottom() ? d_door1 : d_door2; }
	public void setBottomDoor(DoorInfo bottomDoor) {
		if(isDoor1Bottom()) setDoor1(bottomDoor);
		else setDoor2(bottomDoor);
	}
	
	/**
	 * Only the start points of the two edges are compared, and door 1 wins a Z tie.
	 */
	protected boolean isDoor1Bottom() { return isDoor1Bottom(d_door1.attachedEdge.p1, d_door2.attachedEdge.p1); }
	private static boolean isDoor1Bottom(Point3d offset1, Point3d offset2) { return offset1.z <= offset2.z; }
	
	@Override
	public Set<EgressAgent> getOccupants() { return MerlinUtil.filter(d_containedObjs, EgressAgent.class); }
	@Override
	public Occupancy getOccupancy() { return new Occupancy(this); }
	@Override
	public Set<GotoWaypoint> getWaypoints() { return MerlinUtil.filter(d_containedObjs, GotoWaypoint.class); }

	/**
	 * Populate <code>nodes</code> with an <code>EgressDoor</code> for each end of the corridor
	 * @param nodes a collection to populate with two {@link EgressDoor}
	 */
	public void getConnectors(Collection<? super IEgressConnector> nodes) {
		Point3d[] boundary = getGeom().getBoundary();
		
		// Each call creates fresh EgressDoor objects with localized names.
		String name1 = String.format(Intl.intl("%s door 1"), getName());
		String name2 = String.format(Intl.intl("%s door 2"), getName());
		
		LineSeg edge1 = new LineSeg(boundary[0], boundary[1]);
		LineSeg edge2 = new LineSeg(boundary[2], boundary[3]);
		
		nodes.add(d_door1.convertToDoor(this, name1, edge1));
		nodes.add(d_door2.convertToDoor(this, name2, edge2));
	}
	
	private static LineSeg3D convert(LineSeg edge) {
		return new LineSeg3D(edge.p1, edge.p2);
	}

	public Object clone() {
		try {
			EgressCorridor that = (EgressCorridor) super.clone();
			that.d_containedObjs = new LinkedIdentityHashSet<>();
			// The doors must be re-bound to the clone, otherwise their events would go to the
			// original corridor. Their connections are cleared and the clone starts with no
			// contained objects or conflicts.
			that.d_door1 = d_door1.clone(that);
			that.d_door2 = d_door2.clone(that);
			that.d_conflicts = Collections.emptyList();
			
			return that;
		}
		catch(Throwable e) {
			// sneakyThrow never returns. Its return type only lets this be written as a throw
			// statement.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Notify the world that the topology associated with the corridor may have to be updated
	 */
	protected void markTopoDirty() {
		changedEvt(MerlinData.TOPOLOGY);
	}
	
	/**
	 * @return a boundary generator to create boundaries for the corridor (sequence of four points)
	 */
	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		return new CorridorUtil.SlopedBoundaryGen(getSlope(d_door1.attachedEdge, d_tloc, d_door2.attachedEdge));
	}
	
	public boolean updateTopo() {
		// Change events are batched until resumeUpdates in the finally block.
		pauseUpdates();
		try {
			Point3d[] boundary = getGeom().getBoundary();
			
			// The search starts from door 1's side, using boundary [0] and [1] toward [2]. If that
			// fails, it searches from door 2's side, using [2] and [3] toward [0]. The angle
			// tolerance is 12 degrees, converted to radians.
			CorridorUtil.SearchResult res = CorridorUtil.findCorr((MerlinData) getDomain(), boundary[0], boundary[1],
					boundary[2], NonSI.DEGREE_ANGLE.getConverterTo(SI.RADIAN).convert(12.0), 1e-06, false, true);
			
			if(res == null) {
				res = CorridorUtil.findCorr((MerlinData) getDomain(), boundary[2], boundary[3], boundary[0],
						NonSI.DEGREE_ANGLE.getConverterTo(SI.RADIAN).convert(12.0), 1e-06, false, true);
			}
			
			// setGeom overwrites both door widths from the search result, so the user's door
			// widths are saved first and put back afterwards.
			if(res != null) {
				UnitDouble width1 = d_door1.width;
				UnitDouble width2 = d_door2.width;
				
				d_door1.conn = res.room1;
				d_door2.conn = res.room2;
				
				// Passing false avoids marking the topology dirty again while it is being updated.
				// The found geometry is re-aimed to keep the current travel direction.
				setGeom(res.geom.setDirection(d_dirVec), false);
				
				d_door1.width = width1;
				d_door2.width = width2;
				
				return true;
			}
			else {
				// When no full corridor is found, at most one end is connected: door 1's side is
				// tried first, then door 2's. The method still returns true if either end is
				// connected.
				Collection<Object[]> startingLocs = CorridorUtil.getValidStartingSegs((MerlinData) getDomain(),
						boundary[0], boundary[1], 1e-06, true);
				if(startingLocs.isEmpty() == false) {
					Object[] startingLoc = startingLocs.iterator().next();
					d_door1.conn = (IEgressOccupiable) startingLoc[0];
					d_door2.conn = null;
					
					changedEvt();
					
					return true;
				}
				
				startingLocs = CorridorUtil.getValidStartingSegs((MerlinData) getDomain(), boundary[2], boundary[3],
						1e-06, true);
				if(startingLocs.isEmpty() == false) {
					Object[] startingLoc = startingLocs.iterator().next();
					d_door1.conn = null;
					d_door2.conn = (IEgressOccupiable) startingLoc[0];
					
					changedEvt();
					
					return true;
				}
				
				d_door1.conn = null;
				d_door2.conn = null;
				changedEvt();
				
				return false;
			}
		}
		finally {
			d_conflicts = computeConflicts(true, true);
			resumeUpdates();
		}
	}
	
	private Collection<Pair<IEgressComp, IEgressComp.ConflictType>> computeConflicts(boolean updateGeom,
			boolean notifySelected) {
		MerlinData entire = (MerlinData) getDomain();
		// Conflicts are empty when the corridor has no domain or no valid boundary. The corridor
		// itself is excluded from the check.
		if(entire == null) return Collections.emptyList();

		Point3d[] boundary = getGeom().getBoundary();
		if(boundary == null) return Collections.emptyList();

		return EgressGeomUtil.computeConflicts(entire, Filters.reject(this), updateGeom, notifySelected,
				1, new LineSeg(boundary[0], boundary[1]), new LineSeg(boundary[2], boundary[3]));
	}
	
	@SuppressWarnings("unchecked")
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class, EgressDoor.class };
	}
	
	public Collection<? extends IEgressObj> getConnections() {
		List<IEgressObj> result = new ArrayList<IEgressObj>(d_containedObjs.size() + 2);
		if(d_door1.conn != null) result.add(d_door1.conn);
		if(d_door2.conn != null) result.add(d_door2.conn);
		result.addAll(d_containedObjs);
		// Conflicting components count as connections alongside the doors' rooms and the contained
		// objects.
		for(Pair<IEgressComp, IEgressComp.ConflictType> conf : d_conflicts) result.add(conf.v1);

		return result;
	}

	public Set<Object> getPropTypes(int num) { return PROP_TYPES; }

	public <T> void setProperty(Object propType, T val) {
		if(propType == WIDTH)
			setWidth((UnitDouble) val);
		else if(propType == DOOR1)
			setDoor1((DoorInfo) val);
		else if(propType == DOOR2)
			setDoor2((DoorInfo) val);
		else if(propType == TOP_DOOR)
			setTopDoor((DoorInfo) val);
		else if(propType == BOTTOM_DOOR)
			setBottomDoor((DoorInfo) val);
		else if(propType == IEgressConnector.TRAVEL_DIR)
			setDirection((EgressDoorDir) val);
		else if(propType == SPEED_MODIFIER)
			setSpeedModifier((SpeedModifier) val);
		else
			super.setProperty(propType, val);
	}
	
	public Object getProperty(Object propType) {
		if(propType == WIDTH)
			return getWidth();
		else if(propType == DOOR1)
			return getDoor1().clone();
		else if(propType == DOOR2)
			return getDoor2().clone();
		else if(propType == TOP_DOOR)
			return getTopDoor().clone();
		else if(propType == BOTTOM_DOOR)
			return getBottomDoor().clone();
		else if(propType == LENGTH)
			return getLength();
		else if(propType == SLOPE)
			return getSlope();
		else if(propType == AREA)
			return getArea();
		else if(propType == OCC_COUNT)
			return getOccupants().size();
		else if(propType == IEgressConnector.TRAVEL_DIR)
			return getDirection();
		else if(propType == SPEED_MODIFIER)
			return getSpeedModifier();
		else
			return super.getProperty(propType);
	}
	
	/**
	 * @return the approximate walkable path length of the corridor
	 */
	public UnitDouble getLength() {
		UnitDouble areaUD = getArea();
		UnitDouble widthUD = getWidth();
		// Length is area divided by width, in the width's unit. For example, 12 m² with a 2 m
		// width gives 6 m.
		double area = areaUD.getValue(widthUD.getUnit().pow(2)); 
		double width = widthUD.getValue(widthUD.getUnit());
		return new UnitDouble(area / width, widthUD.getUnit());
	}

	/**
	 * Get the slope of the corridor as rise / run (tan(theta) if theta is the angle of the slope)
	 * @return the rise / run of the corridor's slope
	 */
	public double getSlope() {
		Point3d[] boundary = getGeom().getBoundary();
		if(boundary == null) return Double.NaN;
		Vector3d vec = Util3D.vector(Util3D.getMidPoint(boundary[0], boundary[1]),
				Util3D.getMidPoint(boundary[2], boundary[3]));
		// Slope is taken between the midpoints of the two door edges. A zero horizontal run gives
		// an infinite or NaN result, and an invalid boundary gives NaN.
		return vec.z / Math.sqrt(vec.x * vec.x + vec.y * vec.y);
	}
	
	/**
	 * Set the width of the corridor to <code>width</code>; this operation may fail, as the corridor geometry must be
	 * valid; if it fails, the size neither of the corridor nor its connected doors will change.  If this operation
	 * succeeds, the corridor retains its orientation.
	 * @param width the new width of the corridor (as measured perpendicular to the corridor's orientation)
	 */
	public void setWidth(UnitDouble width) {
		// The comparison is written as !(x > 0) so that NaN as well as zero and negative widths
		// are ignored.
		if(d_width.epsilonEquals(width, 1e-06) || !(width.getValueNoUnit() > 0.0)) return;
		
		// The width is converted to a parameter span on edge1, centred on d_tloc. With an edge of
		// 5 and a width of 1, tLen is 0.2, so tloc 0.5 gives tMin 0.4 and tMax 0.6.
		double tLen = width.getValue(Geometry.LENGTH_UNIT) / d_door1.attachedEdge.length();
		double tMin = d_tloc - 0.5 * tLen, tMax = d_tloc + 0.5 * tLen;
		StrutUtil.StrutParam op = StrutUtil.calcStrutParam(d_door1.attachedEdge, d_door2.attachedEdge, tMin, tMax,
				0.0, true);
		// Nothing is committed unless both the strut and its four-point boundary are valid, so a
		// failed call leaves width, tloc and doors untouched. The stored width is op.width, which
		// may differ from the requested one.
		if(op == null || CorridorGeom.getBoundary(d_door1.attachedEdge, op.midt, d_door2.attachedEdge, op.width) == null)
			return;
		d_width = new UnitDouble(op.width, Geometry.LENGTH_UNIT);
		d_tloc = op.midt;
		markTopoDirty();
		changedEvt(WIDTH);
	}
	public UnitDouble getWidth() { return d_width; }
	
	/**
	 * Not operable on this type of element.
	 */
	public boolean isWalkable(Point3d point) { return false; }
	
	/**
	 * Not operable on this type of element.
	 */
	public Collection<IEgressComp> split(Point3d from, Point3d to) { return new ArrayList<IEgressComp>(0); }
	
	/**
	 * Not operable on this type of element.
	 */
	public boolean add(IEgressComp eComp) { return false; }
	
	/**
	 * Not operable on this type of element.
	 */
	public boolean sub(IEgressComp eComp) { return false; }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Model getModel() {
		Model model = new Model();
		
		CorridorGeom geom = getGeom();
		for(IFace face : (List<IFace>) (List) GeomUtil.explode(geom, IFace.class))
			merlin.geom.GeomUtil.addFaceToModel(face, model, 0);
		for(ICurve curve : (List<ICurve>) (List) GeomUtil.explode(geom, ICurve.class))
			merlin.geom.GeomUtil.addCurveToModel(curve, model, 1);
		
		return model;
	}

	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		if(!(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		IMerlinDispProps dp = (IMerlinDispProps) props;
		int flags = dp.getCorridorDrawOptions();
		// bit 2 of the draw options turns on the direction arrow
		DispCorridorGeom base = new DispCorridorGeom(getGeom(), (flags & 2) != 0);
		
		DispCorridorGeom geom = base;
		// An invalid boundary produces EmptyGeom, which is not a GeomGroup, so it must be caught
		// before the cast.
		if(GeomUtil.isEmpty(geom.getGeom())) return DisplayGeom.EMPTY;
		GeomGroup grp = (GeomGroup) geom.getGeom();
		assert grp.children.size() >= 2;
		
		// Props must be added in the same order as the group's children: faces, boundary, then the
		// arrow.
		PropsBuilder builder = new PropsBuilder();
		int idx = 0;
		IGeom fGeom = (IGeom) grp.children.get(idx++);
		IGeom bGeom = (IGeom) grp.children.get(idx++);
		IPrimProps fProp = dp.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, getColor(), getOpacity());
		IPrimProps bProp = dp.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getOpacity());
		
		// faces
		builder.add(fProp, fGeom.getNumPrims(1));
		
		// boundary lines
		builder.add(bProp, bGeom.getNumPrims(2));
		
		// direction arrow
		IPrimProps mProp = dp.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, getOpacity());
		if(geom.dirArrow) {
			IGeom mGeom = (IGeom) grp.children.get(idx++);
			IPrimProps mdProp = new IPrimProps.GenericProps(mProp.getColor(), null, 2.0, IPrimProps.DEF_STIPPLE, 1.0, 0);
			builder.add(mdProp, mGeom.getNumPrims(7));
		}
		
		// one-way arrows
		IGeom ogeom = appendOnewayGeom(dp, base, builder, ((CorridorGeom) geom));
		
		return new DisplayGeom(ogeom, builder.finalizeProps());
	}
	
	protected IGeom appendOnewayGeom(IMerlinDispProps dp, IGeom geom, PropsBuilder builder, CorridorGeom cgeom) {
		if(getDirectionVec() != null) {
			Point3d[] boundary = cgeom.getBoundary();
			IGeom onewayGeom = EgressDoorDir.generateDisplayGeom(this, dp, getDirectionVec(), boundary,
					getDoor1().getRoom(), getDoor2().getRoom(), builder);
			if(onewayGeom != null) geom = GeomUtil.group(geom, onewayGeom);
		}
		return geom;
	}

	public void getInfernoGeom(List<InfernoGeom> result, double zfloor) {
		Point3d[] boundary = getGeom().getBoundary();
		assert boundary != null;
		
		List<IGeom> faceGeoms = new ArrayList<IGeom>(3);
		if(Util3D.areCoplanar(1e-06, boundary)) {
			faceGeoms.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
		}
		else {
			faceGeoms.add(new Triangle(boundary[0], boundary[1], boundary[2]));
			faceGeoms.add(new Triangle(boundary[0], boundary[2], boundary[3]));
		}
		IGeom geom = GeomUtil.group(faceGeoms);
		result.add(new InfernoGeom(this, InfernoType.STAIR, geom));
		
		// Repeating boundary[0] closes the outline.
		PolyLine bnd = new PolyLine(new Point3d[] { boundary[0], boundary[1], boundary[2], boundary[3], boundary[0] });
		result.add(new InfernoGeom(this, InfernoType.BOUNDARY, bnd));
		
		// ensure the doors are exported
		List<IEgressConnector> doors = new ArrayList<IEgressConnector>();
		// Doors are exported through fresh EgressDoor objects from getConnectors.
		getConnectors(doors);
		for(IEgressConnector door : doors) door.getInfernoGeom(result, zfloor);
	}
	
	/**
	 * @return the current geometry of the corridor
	 */
	public CorridorGeom getGeom() {
		return new CorridorGeom(d_door1.attachedEdge, d_tloc, d_door2.attachedEdge,
				d_width.getValue(Geometry.LENGTH_UNIT),
				d_door1.width != null ? d_door1.width.getValue(Geometry.LENGTH_UNIT) : null,
				d_door2.width != null ? d_door2.width.getValue(Geometry.LENGTH_UNIT) : null,
				d_dirVec);
	}
	
	/**
	 * Update the current geometry of the corridor
	 * @param geom the new geometry; if not a {@code CorridorGeom}, the corridor will not change its geometry;
	 * 		if it is a {@code CorridorGeom}, then the corridor will assume the given settings
	 */
	public void setGeom(IGeom geom) {
		if(!(geom instanceof CorridorGeom)) return;
		setGeom((CorridorGeom) geom, true);
	}

	/**
	 * Set the geometry using the given values without any geometric checking, including the door widths
	 * @param geom the geometry to update to
	 * @param topo whether to mark the topology as needing an update
	 */
	public void setGeom(CorridorGeom geom, boolean topo) {
		// No geometric checks are made; an invalid geometry is stored as given.
		d_door1.attachedEdge = geom.edge1;
		d_door2.attachedEdge = geom.edge2;
		d_tloc = geom.e1t;
		d_width = newLenVal(d_width, geom.width);
		d_door1.width = newLenVal(d_door1.width, geom.door1Width);
		d_door2.width = newLenVal(d_door2.width, geom.door2Width);
		d_dirVec = geom.dirVec;
		
		if(topo) markTopoDirty();
		changedEvt();
	}
	
	/**
	 * A null value means the door width is unset. Otherwise the stored UnitDouble keeps its
	 * existing unit, converted from Geometry.LENGTH_UNIT.
	 */
	private static UnitDouble newLenVal(UnitDouble existing, Double newValue) {
		if(newValue == null) return null;
		
		if(existing == null) return new UnitDouble(newValue.doubleValue(), Geometry.LENGTH_UNIT);
		else {
			return UnitDouble.from(newValue.doubleValue(), Geometry.LENGTH_UNIT, existing.getUnit());
		}
	}

	/**
	 * Not operable on this type of element.
	 */
	public Collection<IEgressComp> separate() { return Collections.emptyList(); }

	/**
	 * Not operable on this type of element.
	 */
	public Collection<? extends IEgressComp> addBoundary(Point3d from, Point3d to, double zfloor) {
		return Arrays.asList(this);
	}

	/**
	 * @return the area of the corridor's boundary polygon
	 */
	public UnitDouble getArea() {
		Point3d[] boundary = getGeom().getBoundary();
		// An invalid boundary yields an area of 0, which also makes getLength 0.
		double area = boundary == null ? 0.0 : Util3D.simplePolygonArea(Arrays.asList(boundary));
		return new UnitDouble(area, Geometry.AREA_UNIT);
	}
	
	/**
	 * Calculate the slope of the corridor (tan(theta) = rise / run) formed between two edges
	 * @param edge1 the first edge of the corridor
	 * @param e1t the location on edge1 to connect the corridor
	 * @param edge2 the second edge of the corridor
	 * @return the slope of a corridor connecting the two edges, or 0 if edge2 does not cross the plane through
	 * 		<code>e1t</code> perpendicular to edge1
	 */
	public static double getSlope(LineSeg edge1, double e1t, LineSeg edge2) {
		// The plane passes through the attach point on edge1 and has edge1's direction as its
		// normal. Edge2's line is intersected with it to find the matching point.
		Vector3d e1Normal = Util3D.vectorN(edge1.p1, edge1.p2);
		Point3d e1Loc = edge1.evaluate(e1t);
		Plane3d plane = new Plane3d(e1Normal, e1Loc);
		
		Vector3d tangent = edge2.getTangent(0.0, ICurve.Orient.POSITIVE, false);
		Point3d inter2 = Inter3D.linePlaneIntersection(edge2.p1, tangent, plane, 1e-06);
		// No intersection means edge2 is parallel to that plane, and the slope is reported as 0.
		if(inter2 == null) { return 0.0; }
		
		Vector3d downVec = Util3D.vector(e1Loc, inter2);
		// Rise over horizontal run: a vector (3, 4, 1) gives 1 / 5 = 0.2. A zero horizontal run
		// gives an infinite or NaN result.
		return downVec.z / Math.sqrt(downVec.x * downVec.x + downVec.y * downVec.y);
	}
	
	/**
	 * Rethrow any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so any throwable, including a checked one, escapes
		// undeclared.
		throw (T) thrown;
	}
	
	public static class DoorInfo extends NamedMerlinObj implements Serializable, ICompElement, Cloneable {
		static final long serialVersionUID = 1L;
		
		/**
		 * UnitDouble defining the width of the door
		 */
		public static final Object WIDTH = "DoorInfo.WIDTH";
		
		/**
		 * The set of all DoorInfo properties
		 */
		public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(EgressDoor.WIDTH, WIDTH,
				IEgressConnector.STATE, IEgressConnector.FLOWRATE);
		
		/**
		 * The corridor that this door is part of
		 */
		private EgressCorridor corridor;
		
		/**
		 * The edge to which the door is attached
		 */
		private LineSeg attachedEdge;
		
		/**
		 * The width of the door; if null, the door will be assumed to be as wide as the overall corridor (stair) width.
		 */
		private UnitDouble width;
		
		/**
		 * The state of the door.
		 */
		private IVariant<Boolean> state;
		
		/**
		 * The flow rate of the door.
		 */
		private IEgressFlowrate flowrate;
		
		/**
		 * The room connected to the corridor at this door.
		 */
		private IEgressOccupiable conn;

		public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge, UnitDouble width, IVariant<Boolean> state, IEgressFlowrate flowrate, IEgressOccupiable conn) {
			this.corridor = corridor;
			this.attachedEdge = attachedEdge;
			this.width = width;
			this.state = state;
			this.flowrate = flowrate;
			this.conn = conn;
		}
		
		@Override
		public boolean equals(Object obj) { return obj instanceof DoorInfo && ((DoorInfo) obj).attachedEdge.equals(attachedEdge); }
		
		/**
		 * A DoorInfo with no corridor reports no change.
		 */
		public boolean changedEvt(Object... props) { return corridor != null ? corridor.changedEvt(props) : false; };
		
		public void restoreFrom(DoorInfo that) {
			this.attachedEdge = that.attachedEdge;
			this.width = that.width;
			this.state = that.state;
			this.flowrate = that.flowrate;
			changedEvt();
		}
		
		public DoorInfo clone() {
			return clone(corridor);
		}
		
		/**
		 * The copy is bound to the given corridor and has no connected room. getProperty hands out
		 * such copies, so editing them cannot affect this corridor's doors.
		 */
		public DoorInfo clone(EgressCorridor corridor) {
			try {
				DoorInfo dup = (DoorInfo) super.clone();
				dup.corridor = corridor;
				dup.conn = null;
				
				return dup;
			}
			catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
		
		public Set<Object> getPropTypes(int num) { return PROP_TYPES; }
		
		/**
		 * Retrieve the internal width slot of the {@link DoorInfo}.  If the width is {@link EgressCorridor#DOOR_STAIR_WIDTH},
		 * then the allowed width is the width of the entire stair.
		 * @return the internal width slot of the {@link DoorInfo}
		 */
		public UnitDouble getWidth() {
			// A null width is reported as the sentinel so callers never see null.
			return width == null ? DOOR_STAIR_WIDTH : width;
		}
		
		/**
		 * Set the width
		 * @param width the new width of the door (may be {@link EgressCorridor#DOOR_STAIR_WIDTH})
		 */
		public void setWidth(UnitDouble width) {
			// The sentinel is recognised by reference only, and it is stored as null, meaning the
			// door takes the corridor width. Any other NaN UnitDouble is kept as given.
			this.width = width == DOOR_STAIR_WIDTH ? null : width;
			changedEvt();
		}
		
		/**
		 * Set the state of the door
		 * @param state the new state of the door
		 */
		public void setState(IVariant<Boolean> state) {
			if(state.equals(this.state)) return;
			this.state = state;
			changedEvt();
		}
		
		/**
		 * Get the state of the door
		 * @return the current state of the door
		 */
		public IVariant<Boolean> getState() {
			return state;
		}

		/**
		 * The line segment edge embedded into the corridor that represents the door
		 * @return the edge definition (in 3d-space) of the door
		 */
		public LineSeg getEdge() { return attachedEdge; }

		public IEgressFlowrate getFlowrate() {
			return flowrate;
		}

		public void setFlowrate(IEgressFlowrate flowrate) {
			if(theUtil.equal(flowrate, this.flowrate)) return;
			this.flowrate = flowrate;
			changedEvt();
		}
		
		/**
		 * Get the room on the other side of the door
		 * @return the room on the other side of the door
		 */
		public IEgressOccupiable getRoom() {
			return conn;
		}
		
		/**
		 * Convert the door-like information to an EgressDoor.  Note, this door has a user-specified name and edge.
		 * @param parent the parent of this door that it logically belongs to
		 * @param name the user-defined name of the door
		 * @param edge the actual edge in 3-space of the corridor for the door
		 * @return a new door object representing the corridor's {@code DoorInfo} structures
		 */
		public EgressDoor convertToDoor(EgressCorridor parent, String name, LineSeg edge) {
			// The door width comes from getActualWidth, so an unset door width becomes the
			// corridor width.
			UnitDouble width = getActualWidth();
			EgressDoor converted = new EgressDoor(name, false, conn, parent, convert(edge), convert(edge), 0.5, width.getValue(Geometry.LENGTH_UNIT));
			converted.setState(state);
			// The corridor's travel direction is re-expressed relative to this door's edge.
			converted.setDirectionVec(EgressDoorDir.adjustForDoor(parent.getDirectionVec(), edge));
			converted.setFlowrate(flowrate);
			return converted;
		}
		
		/**
		 * @return the width of this door (returns the corridor's width if the door width is null)
		 */
		public UnitDouble getActualWidth() {
			// A null door width falls back to the corridor's current width.
			return width != null ? width : corridor.d_width;
		}

		@SuppressWarnings("unchecked")
		public <T> void setProperty(Object propType, T val) {
			if(propType == WIDTH)
				setWidth((UnitDouble) val);
			else if(propType == IEgressConnector.STATE)
				setState((IVariant<Boolean>) val);
			else if(propType == IEgressConnector.FLOWRATE)
				setFlowrate((IEgressFlowrate) val);
		}

		public Object getProperty(Object propType) {
			if(propType == WIDTH)
				return getWidth();
			else if(propType == EgressDoor.WIDTH)
				return getActualWidth();
			else if(propType == IEgressConnector.STATE)
				return state;
			else if(propType == IEgressConnector.FLOWRATE) 
				return getFlowrate();
			else
				return NOT_SUPPORTED;
		}
	}
	
	/**
	 * Represents the request for a new shape of the corridor
	 */
	public static class CorridorGeom implements IGeom, Serializable, IManipulatable {
		static final long serialVersionUID = 1L;
		
		/**
		 * First edge parameterization to base the corridor shape on
		 */
		public final LineSeg edge1;
		
		/**
		 * Second edge parameterization to base the corridor shape on
		 */
		public final LineSeg edge2;
		
		/**
		 * Location parameter on <code>edge1</code> used to place the corridor
		 */
		public final double e1t;
		
		/**
		 * The width of the corridor
		 */
		public final double width;
		
		/**
		 * The width of the door segment on <code>edge1</code>; if null, the full width of the corridor will be used,
		 * otherwise, the length specified will be used
		 */
		public final Double door1Width;
		
		/**
		 * The width of the door segment on <code>edge2</code>; if null, the full width of the corridor will be used,
		 * otherwise, the length specified will be used
		 */
		public final Double door2Width;
		
		/**
		 * Optional (may be null) direction of flow in the corridor
		 */
		public final Vector2d dirVec;
		
		/**
		 * This is a lazy display cache that the garbage collector may clear. It is transient, so
		 * it starts null after deserialization. Caching is valid because every shape field is
		 * final.
		 */
		private transient SoftReference<IGeom> d_geom;
		
		/**
		 * Distance from the tip of the direction arrow to its base
		 */
		public static final double ARROW_LENGTH = 0.5;
		
		/**
		 * Width of the base of the direction arrow
		 */
		public static final double ARROW_WIDTH = 0.2;
		
		/**
		 * Create a new corridor shape
		 * @param edge1 the first path to attach the corridor to
		 * @param e1t the location on <code>edge1</code> to connect the corridor
		 * @param edge2 the second path to attach the corridor to
		 * @param width the width of the corridor
		 * @param door1Width the width of the door along <code>edge1</code>
		 * @param door2Width the width of the door along <code>edge2</code>
		 * @param dirVec optional direction of "egress" flow; see <code>CorridorGeom.dirVec</code>
		 */
		public CorridorGeom(LineSeg edge1, double e1t, LineSeg edge2, double width, Double door1Width, Double door2Width, Vector2d dirVec) {
			this.edge1 = edge1;
			this.edge2 = edge2;
			this.e1t = e1t;
			this.width = width;
			this.door1Width = door1Width;
			this.door2Width = door2Width;
			this.dirVec = dirVec;
			
			d_geom = null;
		}
		
		public boolean isValid() { return getBoundary() != null; }
		
		public CorridorGeom optimize(IPointOptimizer distPt) {
			LineSeg oedge1 = edge1.optimize(distPt);
			LineSeg oedge2 = edge2.optimize(distPt);
			
			// Returning the same instance when nothing changed lets callers detect "no change" by
			// identity.
			if(oedge1 == edge1 && oedge2 == edge2) return this;
			else {
				return new CorridorGeom(oedge1, e1t, oedge2, width, door1Width, door2Width, dirVec);
			}
		}
		
		public CorridorGeom setDirection(Vector2d dir) {
			Vector2d adjusted = null;
			if(dir != null) {
				Point3d[] boundary = getBoundary();
				// The direction is checked against the cross-corridor line between the midpoints
				// of the two side borders.
				LineSeg adjEdge = (boundary.length == 2) ? new LineSeg(boundary[0], boundary[1]) :
					new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
				adjusted = EgressDoorDir.adjustForDoor(dir, adjEdge);
			}
			
			// Returns this when the adjusted direction is unchanged, avoiding a new geometry and a
			// rebuilt cache.
			if(theUtil.equal(adjusted, dirVec)) return this;
			return new CorridorGeom(edge1, e1t, edge2, width, door1Width, door2Width, adjusted);
		}
		
		public AABox getBoundingBox(AABox result) {
			return getGeom().getBoundingBox(result);
		}
		
		public boolean isAxisAlignedBlock(Matrix4d unused) { return false; }
		
		public boolean isShell() { return true; }
		
		public int getNumPrims(int type) {
			return getGeom().getNumPrims(type);
		}
		
		public boolean canExplode() { return true; }
		
		public Collection<IGeom> explode(Collection<IGeom> result) {
			result.add(getGeom());
			return result;
		}
		
		public IDOF getDOF() { return IDOF.FREE; }
		
		public IGeom transform(Matrix4d xform, IGeom.XformOp broken) {
			double oe1t = e1t;
			Double odloc1 = door1Width;
			Double odloc2 = door2Width;

			// The width is kept as a fraction of edge1's length so it scales with the edge. Width
			// 1 on an edge of length 4 is 0.25; if the edge grows to 8, the new width is 2.
			double oeval = edge1.p1.distance(edge1.p2);
			double ownEdgeVal = width / oeval;
			
			LineSeg nedge1 = new LineSeg(Util3D.xform(xform, edge1.p1), Util3D.xform(xform, edge1.p2));
			LineSeg nedge2 = new LineSeg(Util3D.xform(xform, edge2.p1), Util3D.xform(xform, edge2.p2));
						
			double nloc1 = nedge1.p1.distance(nedge1.p2);
			double nwidth = ownEdgeVal * nloc1;
			
			Point3d[] nboundary = CorridorGeom.getBoundary(nedge1, e1t, nedge2, nwidth);

			// if the normal is facing the wrong way, reverse the edges
			Vector3d shapeNormal = Util3D.cross(Util3D.vector(nboundary[0], nboundary[1]),
					Util3D.vector(nboundary[0], nboundary[2]));
			shapeNormal.normalize();
			// A downward-facing normal means the transform mirrored the shape. Both edges are
			// reversed and the offset becomes 1 - e1t so the corridor stays at the same physical
			// spot, e.g. e1t 0.3 becomes 0.7.
			if(theUtil.lt0(shapeNormal.dot(GeomConstants.VEC3D_ZPOS), 1e-06)) {
				nedge1 = new LineSeg(nedge1.p2, nedge1.p1);
				nedge2 = new LineSeg(nedge2.p2, nedge2.p1);
				// flip the offsets
				oe1t = 1.0 - oe1t;
			}
			if(door1Width != null) {
				// Door widths scale by the length ratio of their own edge. Door 1 uses edge1's
				// ratio and door 2 uses edge2's ratio.
				odloc1 = door1Width / oeval * nloc1;
			}
			if(door2Width != null) {
				odloc2 = door2Width / edge2.p1.distance(edge2.p2) * nedge2.p1.distance(nedge2.p2);
			}
			Vector2d udirVec = dirVec == null ? null :
				merlin.geom.GeomUtil.to2d(Util3D.xform(xform, merlin.geom.GeomUtil.to3d(dirVec, false)), true);

			return new CorridorGeom(nedge1, oe1t, nedge2, nwidth, odloc1, odloc2, udirVec);
		}
		
		public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull box) {
			return getGeom().intersectsBox(id, filter, box);
		}

		public void pickPoints(IIsectCollector hits, IIsectFilter filter, Object id, Point3d pnt, Point3d start,
				Vector3d unitDir, ITest<AABox> bbTest) {
			getGeom().pickPoints(hits, filter, id, pnt, start, unitDir, bbTest);
		}

		public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
			getGeom().find(test, result);
		}
		
		public void getAll(IResult<? super IPrimitive> result) {
			getGeom().getAll(result);
		}
		
		public Point3d[] getBoundary() {
			return getBoundary(edge1, e1t, edge2, width);
		}
		
		/**
		 * Only an exact four-point strut counts as a boundary. Any other result is reported as
		 * null, which callers treat as invalid.
		 */
		protected static Point3d[] getBoundary(LineSeg edge1, double e1t, LineSeg edge2, double width) {
			Point3d[] res = StrutUtil.calcStrutBoundary(edge1, edge2, e1t, width);
			if(res == null || res.length != 4) return null;
			
			return res;
		}
		
		/**
		 * @return the display geometry for the corridor (possibly cached)
		 */
		public IGeom getGeom() {
			// If the cache was cleared or never built, the geometry is rebuilt and cached again.
			IGeom geom = d_geom != null ? d_geom.get() : null;
			if(geom == null) {
				geom = constructGeom();
				d_geom = new SoftReference<IGeom>(geom);
			}
			
			return geom;
		}
		
		protected boolean includeDirArrow() { return false; }
		protected boolean includeFaces() { return true; }
		protected boolean includeBorder() { return true; }
		/**
		 * The order of children matters. It is faces, then border, then the optional arrow, and
		 * getDisplayGeom reads them by index in that order.
		 */
		protected IGeom constructGeom() {
			boolean includeFaces = includeFaces();
			boolean includeBorder = includeBorder();
			boolean includeDirArrow = includeDirArrow();
			
			Point3d[] boundary = getBoundary(edge1, e1t, edge2, width);
			if(boundary == null) return EmptyGeom.INSTANCE;
			
			ArrayList<IGeom> geoms = new ArrayList<>(3);
			if(includeFaces) {
				// A non-planar boundary is split into two triangles along the diagonal from [0] to
				// [2]. getInfernoGeom uses the same split.
				if(Util3D.areCoplanar(1e-06, boundary)) {
					geoms.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
				}
				else {
					List<? extends APrimitive> prims = Arrays.asList(
							new Triangle(boundary[0], boundary[1], boundary[2]),
							new Triangle(boundary[0], boundary[2], boundary[3])
					);
					geoms.add(new GeomGroup(prims));
				}
			}
			
			if(includeBorder) {
				// The border is only the two sides [1]-[2] and [0]-[3]. The door edges [0]-[1] and
				// [2]-[3] are not drawn.
				List<? extends APrimitive> prims = Arrays.asList(
						new LineSeg(boundary[1], boundary[2]),
						new LineSeg(boundary[0], boundary[3])
				);
				geoms.add(new GeomGroup(prims));
			}
			
			if(includeDirArrow) {
				geoms.add(generateArrow(edge1, edge2, boundary));
			}
			
			geoms.trimToSize();
			return new GeomGroup(geoms);
		}
		
		protected static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] boundary) {
			// short-circuit for "empty" boundary lines to prevent exception from trying to compute a perpendicular
			if(boundary[0].epsilonEquals(boundary[3], 1e-06) ||
					boundary[1].epsilonEquals(boundary[2], 1e-06)) return EmptyGeom.INSTANCE;
			
			Point3d dmid1 = Util3D.getMidPoint(boundary[0], boundary[1]);
			Point3d dmid2 = Util3D.getMidPoint(boundary[2], boundary[3]);
			Point3d low = dmid1, high = dmid2;
			// The arrow always points from the bottom door toward the top door. On a Z tie, door 1
			// counts as the bottom.
			if(!isDoor1Bottom(edge1.p1, edge2.p1)) {
				low = dmid2;
				high = dmid1;
			}
			// line from the bottom door to the top door
			LineSeg island = new LineSeg(low, high);
			
			// base of the arrow is ARROW_LENGTH back from its tip
			Vector3d flow = island.getTangent(0.0, ICurve.Orient.POSITIVE, true);
			// The tip sits at the top door's midpoint and the base centre is ARROW_LENGTH (0.5)
			// back along the flow. The wings reach ARROW_WIDTH / 2 (0.1) to each side along the
			// door 2 edge direction.
			flow.scale(ARROW_LENGTH);
			Point3d apex = Util3D.sub(high, flow);
			
			// the wings of the arrow, halfway across the arrow's base
			Vector3d across = Util3D.vectorN(boundary[3], boundary[2]);
			across.scale(ARROW_WIDTH / 2.0);
			Point3d base1 = Util3D.sub(apex, across);
			Point3d base2 = Util3D.add(apex, across);
			
			// arrow head
			Triangle arrow = new Triangle(base1, base2, high);
			// make sure we're drawing above the "displayed" surface
			Matrix4d dispOffset = Util.translateMat(0.0, 0.0, 0.01);
			// The arrow is lifted 0.01 in Z so it is not hidden by the corridor face at the same
			// height.
			arrow = arrow.transform(dispOffset);
			island = (LineSeg) island.transform(dispOffset);
			
			return new GeomGroup(Arrays.<APrimitive>asList(arrow, island));
		}
		
		protected CorridorGeom reverse() {
			MerlinData data = MerlinApp.getApp().getData();

			data.beginRead();
			try {
				CorridorGeom geom = this;
				Point3d[] boundary = geom.getBoundary();
				
				LineSeg edge = geom.edge2;
				double tpnt1 = Util3D.tOnLineSeg(edge.p1, edge.p2, boundary[2]);
				double tpnt2 = Util3D.tOnLineSeg(edge.p1, edge.p2, boundary[3]);
				
				// The corridor is rebuilt from edge2's side using the parameters of boundary [2]
				// and [3] on edge2. The read lock is held for the search.
				CorridorGeom reverseGeom = CorridorUtil.findBoundaryCorr(null, geom.edge2, tpnt1, tpnt2, null, geom.edge1, geom.door1Width, geom.door2Width, Double.MAX_VALUE, false);
				return reverseGeom.setDirection(dirVec);
			}
			finally {
				data.endRead();
			}
		}

		public Collection<? extends IHandle> generateManipHandles() {
			List<? extends IHandle> handles = Arrays.asList(new RoomHandle(this, true), new RoomHandle(this, false),
					new EdgeLocHandle(this, true, true), new EdgeLocHandle(this, true, false), new EdgeLocHandle(this, false, true), new EdgeLocHandle(this, false, false));
			return handles;
		}
		
		protected class RoomHandle implements IHandle {
			private CorridorGeom d_geom;
			private final boolean d_edge1Fixed;
			
			public RoomHandle(CorridorGeom corridor, boolean edge1Fixed) {
				d_geom = corridor;
				d_edge1Fixed = edge1Fixed;
			}
			
			public boolean equals(Object obj) {
				// Handles compare equal by which edge is fixed, not by geometry, so a handle
				// matches its replacement after a drag.
				return obj == this || (obj instanceof RoomHandle && ((RoomHandle) obj).d_edge1Fixed == d_edge1Fixed);
			}
			
			@Override
			public IGeom getGeom() {
				return new Point(getLocation());
			}
			
			protected Point3d getLocation() {
				Point3d[] boundary = d_geom.getBoundary();
				
				// The handle sits at the midpoint of the moving end, i.e. the end opposite the
				// fixed edge.
				if(d_edge1Fixed) return Util3D.getMidPoint(boundary[2], boundary[3]);
				else return Util3D.getMidPoint(boundary[0], boundary[1]);
			}
			
			public ISnapConstraint getConstraint(Point3d start) { return null; }
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
			}
			
			public void begin(Point3d start, ISnapConstraint constraint) {}
			
			public Object modify(Point3d loc) throws Exception {
				MerlinData data = MerlinApp.getApp().getData();

				data.beginRead();
				try {
					Point3d[] boundary = d_geom.getBoundary();
					LineSeg fixedEdge = d_edge1Fixed ? d_geom.edge1 : d_geom.edge2;
					
					// Indices 0 and 1 lie on edge1 and 2 and 3 on edge2. This picks the two
					// corners on the fixed edge, so the fixed door keeps its span.
					int close1 = d_edge1Fixed ? 0 : 2;
					Point3d c1p1 = boundary[close1];
					Point3d c1p2 = boundary[(close1 + 1) % 4];
					double closeT1 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, c1p1);
					double closeT2 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, c1p2);
					CorridorGeom res = null;
					double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
					
					Collection<Object[]> locs = CorridorUtil.getPotentialEdgeLocs(MerlinApp.getApp().getData(), loc,
							1e-06, CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), false);
					if(locs.isEmpty() == false) {
						// The first candidate location that gives a valid corridor wins. The order
						// follows what getPotentialEdgeLocs returns.
						for(Object[] loci : locs) {
							res = CorridorUtil.findBoundaryCorr(null, fixedEdge, closeT1, closeT2,
									(IEgressOccupiable) loci[0], (LineSeg) loci[1], d_geom.door1Width,
									d_geom.door2Width, maxAngle, false);
							if(res != null) break;
						}
					}
					
					if(res == null) {
						// Throwing rejects this drag position. The previous d_geom stays as the
						// handle's result.
						throw new Exception();  // not a valid location to move to
					}
					
					// When edge2 was the fixed edge, the result was built with it first, so it is
					// reversed to restore the edge1/edge2 order.
					if(!d_edge1Fixed) {
						res = res.reverse();
					}
					
					// keep the travel direction of the original geometry
					d_geom = res.setDirection(CorridorGeom.this.dirVec);
					return d_geom;
				}
				finally {
					data.endRead();
				}
			}
			
			@Override
			public Object end() { return d_geom; }
		}
		
		protected class EdgeLocHandle implements IHandle {
			private CorridorGeom d_geom;
			private final boolean d_edge1, d_point1;
			
			public EdgeLocHandle(CorridorGeom corridor, boolean edge1, boolean point1) {
				d_geom = corridor;
				d_edge1 = edge1;
				d_point1 = point1;
			}
			
			public boolean equals(Object obj) {
				// Handles compare equal by which edge and which corner they control.
				return obj == this || (obj instanceof EdgeLocHandle && ((EdgeLocHandle) obj).d_edge1 == d_edge1 &&
						((EdgeLocHandle) obj).d_point1 == d_point1);
			}
			
			@Override
			public IGeom getGeom() {
				return new Point(getLocation());
			}
			
			protected Point3d getLocation() {
				Point3d[] boundary = d_geom.getBoundary();
				
				if(d_edge1) return d_point1 ? boundary[0] : boundary[1];
				else return d_point1 ? boundary[2] : boundary[3];
			}
			
			public ISnapConstraint getConstraint(Point3d start) {
				// The drag is held to the line of the edge being adjusted.
				if(d_edge1) return new LineConstraint(d_geom.edge1.p1, d_geom.edge1.getTangent(0.0, ICurve.Orient.POSITIVE, true));
				else return new LineConstraint(d_geom.edge2.p1, d_geom.edge2.getTangent(0.0, ICurve.Orient.POSITIVE, true));
			}
			
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
			}
			
			public void begin(Point3d start, ISnapConstraint constraint) {}
			
			public Object modify(Point3d loc) throws Exception {
				MerlinData data = MerlinApp.getApp().getData();
				
				data.beginRead();
				try {
					LineSeg edgeDrag, edgeFixed;
					
					// the dragged edge always comes first
					if(d_edge1) {
						edgeDrag = d_geom.edge1;
						edgeFixed = d_geom.edge2;
					}
					else {
						edgeDrag = d_geom.edge2;
						edgeFixed = d_geom.edge1;
					}
					
					// the dragged point decides which side the width extends to
					int invflipSelect = d_point1 ? -1 : 1;
					// The sign picks which side of the dragged point the width is measured toward:
					// negative for the first corner, positive for the second.
					Point3d[] mySide = CorridorUtil.getBeginningPointsFromSide(data, loc, invflipSelect * d_geom.width, true, true);
					if(mySide == null) {
						throw new Exception();  // geometry can't be updated to that location
					}
					
					double beginDragT = Util3D.tOnLineSeg(edgeDrag.p1, edgeDrag.p2, mySide[0]);
					double endDragT = Util3D.tOnLineSeg(edgeDrag.p1, edgeDrag.p2, mySide[1]);
					
					// These map the dragged edge's endpoints onto the fixed edge. The segment
					// between them is where the far door may lie.
					double t1 = StrutUtil.getCorrespondingT(edgeDrag, edgeFixed, edgeDrag.p2, false);
					double t2 = StrutUtil.getCorrespondingT(edgeDrag, edgeFixed, edgeDrag.p1, false);
					Point3d theirBegin = edgeFixed.evaluate(t1);
					Point3d theirEnd = edgeFixed.evaluate(t2);
					LineSeg doorTheir = new LineSeg(theirBegin, theirEnd);
					
					CorridorGeom res = CorridorUtil.findBoundaryCorr(null, edgeDrag, beginDragT, endDragT, null, doorTheir,
							d_geom.door1Width, d_geom.door2Width, Double.MAX_VALUE, true);
					if(res == null) {
						throw new Exception();  // no valid corridor at this location
					}
					
					if(!d_edge1) {
						res = res.reverse();
					}
					
					// keep the travel direction of the original geometry
					d_geom = res.setDirection(CorridorGeom.this.dirVec);
					return d_geom;
				}
				finally {
					data.endRead();
				}
			}
			
			@Override
			public Object end() { return d_geom; }
		}
	}

	public static class DispCorridorGeom extends CorridorGeom {
		public final boolean dirArrow;
		
		public DispCorridorGeom(CorridorGeom geom, boolean showDirArrow) {
			super(geom.edge1, geom.e1t, geom.edge2, geom.width, geom.door1Width, geom.door2Width, geom.dirVec);
			dirArrow = showDirArrow;
		}

		protected boolean includeDirArrow() { return dirArrow; }
	}

}
