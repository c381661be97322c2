/*
 * Models a door in an egress model as a strut between two attached room edges. The strut is stored
 * as the two edges, a parameter along the first edge (d_tloc) and a width, and it is turned into a
 * 2-point (thin) or 4-point (thick) boundary by StrutUtil. Static search methods find room edges
 * near a point, pair them up and wrap the best fit in a DoorGeom, the value type that the door
 * exchanges through getGeom and setGeom. updateTopo runs the search again from the door's own
 * boundary, copies the winner in through imprintGeometry and then recomputes conflicts. DoorGeom
 * caches its derived shape and hands out drag handles that replace their own DoorGeom on each
 * modify. Display, export and extra-room geometry are all built from getBoundary.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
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
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.Rectifier;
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

/**
 * The door is both a component and a connector. d_comp1 and d_comp2 are the rooms on the first and
 * second attached edges, and a null on either side makes isExit true.
 */
public class EgressDoor extends AEgressComp implements IEgressConnector, Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Converted to radians where it is used. It bounds the tilt of a room edge from the door plane
     * in getPotentialDoorLocs and the angle between the two attached edges in findBoundaryDoor.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(45f,
            NonSI.DEGREE_ANGLE);

    /**
     * Property key matched by identity in setProperty and getProperty, so callers must pass this
     * same object rather than an equal string.
     */
    public static final Object WIDTH;
    /**
     * The inherited keys plus the four door keys; getPropTypes returns this set for every mode.
     */
    public static final Set<Object> PROP_TYPES;

    /**
     * Pairs of conflicting component and conflict type, filled by computeConflicts. Being
     * transient, the field is reset to an empty list by readObject, and clone gives copies an
     * empty list as well.
     */
    private transient Collection<Pair<IEgressComp, IEgressComp.ConflictType>> d_conflicts;
    private IEgressOccupiable d_comp1, d_comp2;
    /**
     * When set, the edge-based findDoor skips the two-room boundary search, so only a single-room
     * door can result.
     */
    private boolean d_forceAsExit;
    /**
     * Edge 1 borders d_comp1 and edge 2 borders d_comp2. Single-edge doors store the same segment
     * in both fields, as makeGeomValid and setForceAsExit do.
     */
    private LineSeg3D d_attachedEdge1, d_attachedEdge2;
    /**
     * Parameter along edge 1 of the door's centre, as produced by StrutParam.midt.
     */
    private double d_tloc;
    /**
     * Door width in metres, which getUDWidth reports with SI.METER.
     */
    private double d_width;

    /**
     * Null means no travel direction is set; setDirection(ALL) stores null.
     */
    private Vector2d d_dirVec;

    /**
     * Not set by either constructor, so it stays null until setFlowrate or restoreFrom assigns it.
     */
    private IEgressFlowrate d_flowrate;

    /**
     * Both constructors and readObject default this to a constant true.
     */
    private IVariant<Boolean> d_state;

    private static final Plane3d s_doorPlane;
    private static final Matrix4d s_doorPlaneWLXform;
    private static final Matrix4d s_doorPlaneLWXform;
    private static final Vector3d s_xDir;
    private static final Vector3d s_yDir;
    private static final Vector3d s_zDir;

    static {
        WIDTH = "EgressDoor.WIDTH";

        PROP_TYPES = Sets.appendLHS(AEgressComp.PROP_TYPES,
                new Object[] { WIDTH, TRAVEL_DIR, FLOWRATE, STATE });

        // Plane through the origin with normal +z. Candidate edges are measured against it,
        // findInternalDoor orients edge pairs by its normal, and findTouchingRooms crosses it with
        // edge tangents to get in-plane normals.
        s_doorPlane = new Plane3d(0.0D, 0.0D, 1.0D, 0.0D);
        s_doorPlaneWLXform = Geometry.getWorldToLocalXform(s_doorPlane);
        s_doorPlaneLWXform = Geometry.getLocalToWorldXform(s_doorPlane);
        // Axis directions used by DoorDist to pick an edge's direction sign and by
        // DoorGeom.transform to test whether the boundary faces up.
        s_xDir = new Vector3d(1.0D, 0.0D, 0.0D);
        s_yDir = new Vector3d(0.0D, 1.0D, 0.0D);
        s_zDir = new Vector3d(0.0D, 0.0D, 1.0D);
    }

    /**
     * Builds a door straight from edge data. It is used when no search result exists: the
     * updateTopo fallback, the single-room door in findDoor and findInternalDoor. Conflicts start
     * empty and the state starts at constant true.
     */
    public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1,
            IEgressOccupiable comp2, LineSeg3D attachedEdge1, LineSeg3D attachedEdge2,
            double tloc, double width) {
        super(name);
        d_forceAsExit = forceAsExit;
        d_comp1 = comp1;
        d_comp2 = comp2;

        d_attachedEdge1 = attachedEdge1;
        d_attachedEdge2 = attachedEdge2;

        d_tloc = tloc;
        d_width = width;

        d_conflicts = Collections.emptyList();
        d_state = new ConstVariant(Boolean.valueOf(true));
    }

    /**
     * Copies edges, location, width and direction from the DoorGeom but passes false to setGeom,
     * so construction raises a plain change event without flagging a topology change.
     */
    public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1,
            IEgressOccupiable comp2, DoorGeom geom) {
        super(name);
        d_forceAsExit = forceAsExit;
        d_comp1 = comp1;
        d_comp2 = comp2;

        d_conflicts = Collections.emptyList();
        d_state = new ConstVariant(Boolean.valueOf(true));

        setGeom(geom, false);
    }

    /**
     * Pausing updates groups the field copies and setGeom's events into one burst, released by
     * resumeUpdates. Conflicts are not copied. setGeom is called with true, so the restore is
     * reported as a topology change.
     */
    @Override
    public void restoreFrom(Object obj) {
        pauseUpdates();

        super.restoreFrom(obj);

        EgressDoor doorObj = (EgressDoor) obj;
        d_forceAsExit = doorObj.d_forceAsExit;
        d_comp1 = doorObj.d_comp1;
        d_comp2 = doorObj.d_comp2;

        d_state = doorObj.d_state;
        d_flowrate = doorObj.d_flowrate;

        setGeom(doorObj.getGeom(), true);

        resumeUpdates();
    }

    /**
     * Any direction other than ALL is turned into a vector relative to the door's centre line. For
     * a thick door that line runs from the midpoint of boundary[0]-[3] to the midpoint of
     * boundary[1]-[2]; for a thin door it is the boundary segment itself. An event fires only when
     * the vector actually changes.
     */
    public void setDirection(EgressDoorDir dir) {
        Vector2d tmpDirVec = null;

        if (dir != EgressDoorDir.ALL) {
            Point3d[] boundary = getGeom().getBoundary();

            LineSeg line;
            // Any boundary other than two points is treated as the four-point thick form.
            if (boundary.length != 2) {
                Point3d p1 = Util3D.getMidPoint(boundary[0], boundary[3]);
                Point3d p2 = Util3D.getMidPoint(boundary[1], boundary[2]);
                line = new LineSeg(p1, p2);
            } else {
                line = new LineSeg(boundary[0], boundary[1]);
            }
            tmpDirVec = dir.adjustForDoor(line);
        }
        if (!theUtil.equal(tmpDirVec, d_dirVec)) {
            d_dirVec = tmpDirVec;
            changedEvt();
        }
    }

    /**
     * The enum is derived from the stored vector, so it also reflects vectors set through
     * setDirectionVec or setGeom.
     */
    public EgressDoorDir getDirection() {
        return EgressDoorDir.toDir(d_dirVec);
    }

    public Vector2d getDirectionVec() {
        return d_dirVec;
    }

    /**
     * The parameter shares the field's name, hence the explicit this; equal vectors return early
     * without an event.
     */
    public void setDirectionVec(Vector2d d_dirVec) {
        if (theUtil.equal(d_dirVec, this.d_dirVec)) {
            return;
        }

        this.d_dirVec = d_dirVec;
        changedEvt();
    }

    public IEgressOccupiable getRoom1() {
        return d_comp1;
    }

    public IEgressOccupiable getRoom2() {
        return d_comp2;
    }

    public LineSeg3D getEdge1() {
        return d_attachedEdge1;
    }

    public LineSeg3D getEdge2() {
        return d_attachedEdge2;
    }

    public double getTLoc() {
        return d_tloc;
    }

    public IEgressFlowrate getFlowrate() {
        return d_flowrate;
    }

    /**
     * Fires a change event even when the same rate is set again.
     */
    public void setFlowrate(IEgressFlowrate rate) {
        d_flowrate = rate;
        changedEvt();
    }

    @Override
    public void writeTopology(ObjectOutputStream out) throws IOException {
    }

    @Override
    public void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException {
    }

    /**
     * Makes the second attached edge the same as the first, the form that single-edge doors use.
     */
    public void makeGeomValid() {
        d_attachedEdge2 = d_attachedEdge1;
    }

    /**
     * Rooms not attached to this door get no edges. A thin door shares its one segment with both
     * rooms. On a thick door room 1 gets side boundary[0]-[1] and room 2 gets side
     * boundary[2]-[3], so a room attached on both sides gets both segments.
     */
    @Override
    public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room) {
        if ((room != d_comp1) && (room != d_comp2)) {
            return Collections.emptyList();
        }

        Point3d[] bndry = getGeom().getBoundary();
        if (bndry.length == 2) { // thin door
            return Arrays.asList(new LineSeg3D[] { new LineSeg3D(bndry[0],
                    bndry[1]) });
        }

        List<LineSeg3D> list = new ArrayList(2);
        if (room == d_comp1) {
            list.add(new LineSeg3D(bndry[0], bndry[1]));
        }
        if (room == d_comp2) {
            list.add(new LineSeg3D(bndry[2], bndry[3]));
        }

        return list;
    }

    @Override
    public void connectTo(IEgressObj obj) {
    }

    /**
     * When obj was a conflict partner and was removed, conflicts are recomputed against the domain
     * and appended. A room attached to this door is then cleared from whichever sides point to it;
     * clearing both sides of a same-room door leaves it with two null sides, which isExit reports
     * as an exit.
     */
    @Override
    public void disconnectFrom(IEgressObj obj) {
        if (EgressGeomUtil.removeConflict(d_conflicts, obj)) {
            d_conflicts.addAll(computeConflicts(false, true));
        }

        if ((obj instanceof IEgressOccupiable)) {
            IEgressOccupiable room = (IEgressOccupiable) obj;
            if (room == d_comp1) {
                d_comp1 = null;
            }
            if (room == d_comp2) {
                d_comp2 = null;
            }

            changedEvt();
        }
    }

    /**
     * Compares geometry, width, flowrate, direction and state on top of the inherited properties.
     * The connected rooms, forceAsExit and conflicts are not part of the comparison.
     */
    @Override
    public boolean propEquals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EgressDoor)) {
            return false;
        }
        EgressDoor door = (EgressDoor) o;
        return (super.propEquals(o))
                && (d_attachedEdge1.equals(door.d_attachedEdge1))
                && (d_attachedEdge2.equals(door.d_attachedEdge2))
                && (d_tloc == door.d_tloc) && (d_width == door.d_width)
                && (theUtil.equal(d_flowrate, door.d_flowrate))
                && (theUtil.equal(d_dirVec, door.d_dirVec))
                && (d_state.equals(door.d_state));
    }

    /**
     * The edges get their own copies, and the rooms and conflicts are detached, so a clone starts
     * unconnected until its topology is rebuilt. Other fields keep whatever super.clone gave them.
     * Any throwable is rethrown unwrapped through sneakyThrow.
     */
    @Override
    public Object clone() {
        EgressDoor clone = null;

        try {
            clone = (EgressDoor) super.clone();

            clone.d_attachedEdge1 = ((LineSeg3D) d_attachedEdge1.clone());
            clone.d_attachedEdge2 = ((LineSeg3D) d_attachedEdge2.clone());

            clone.d_comp1 = (clone.d_comp2 = null);
            clone.d_conflicts = Collections.emptyList();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }

        return clone;
    }

    // copies the geometry, the connected rooms that still have open spots,
    // the conflicts and the travel direction of the given door
    private void imprintGeometry(EgressDoor door) {
        d_forceAsExit = door.d_forceAsExit;

        d_attachedEdge1 = ((LineSeg3D) door.d_attachedEdge1.clone());
        d_attachedEdge2 = ((LineSeg3D) door.d_attachedEdge2.clone());
        d_tloc = door.d_tloc;
        d_width = door.d_width;

        // Geometry and forceAsExit are copied before updates are paused; the room and conflict
        // changes below are batched with the final changedEvt.
        pauseUpdates();

        // Both sides are cleared first, so a side whose source room is null, or whose type
        // hasOpenSpots rejects, ends up null.
        d_comp1 = (d_comp2 = null);

        if ((door.d_comp1 != null) && (hasOpenSpots(door.d_comp1.getClass()))) {
            d_comp1 = door.d_comp1;
        }

        if ((door.d_comp2 != null) && (hasOpenSpots(door.d_comp2.getClass()))) {
            d_comp2 = door.d_comp2;
        }

        // A separate ArrayList keeps this door's conflicts independent of the source door's list,
        // while an empty source shares the immutable empty list.
        d_conflicts = door.d_conflicts.isEmpty() ? Collections.emptyList()
                : new ArrayList(door.d_conflicts);

        d_dirVec = door.d_dirVec;

        changedEvt();
        resumeUpdates();
    }

    public void setState(IVariant<Boolean> state) {
        d_state = state;
        changedEvt();
    }

    public IVariant<Boolean> getState() {
        return d_state;
    }

    /**
     * Returns the live collection, not a copy.
     */
    public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() {
        return d_conflicts;
    }

    /**
     * Returns an empty list when the door has no domain or no valid boundary. A thick door checks
     * each side as its own segment, rejecting this door and the room on the opposite side (side 0
     * skips d_comp2, side 1 skips d_comp1), and passes 1 as the count argument. A thin door checks
     * its one segment, rejecting only itself, with 2.
     */
    protected Collection<Pair<IEgressComp, IEgressComp.ConflictType>> computeConflicts(
            boolean invalidDoorConflicts, boolean newBeats) {
        if (getDomain() == null) {
            return Collections.emptyList();
        }

        Point3d[] bndry = getGeom().getBoundary();
        if (bndry == null) {
            return Collections.emptyList();
        }

        int numEdges = 2;
        if (bndry.length != 2) {
            LineSeg door1 = new LineSeg(bndry[0], bndry[1]);
            LineSeg door2 = new LineSeg(bndry[2], bndry[3]);
            LineSeg[] doors = new LineSeg[] { door1, door2 };
            Predicate[] filters = new Predicate[] {
                Filters.reject(new IEgressComp[] { this, d_comp2 }),
                Filters.reject(new IEgressComp[] { this, d_comp1 }) };

            List<Pair<IEgressComp, IEgressComp.ConflictType>> pairs = new ArrayList(2);

            for (int k = 0; k < numEdges; k++) {
                pairs.addAll(EgressGeomUtil.computeConflicts((MerlinData) getDomain(),
                        filters[k], invalidDoorConflicts, newBeats, 1, doors[k]));
            }

            return pairs;
        } else {
            LineSeg door = new LineSeg(bndry[0], bndry[1]);
            Predicate filter = Filters.reject(this);
            return EgressGeomUtil.computeConflicts((MerlinData) getDomain(),
                    filter, invalidDoorConflicts, newBeats, 2, door);
        }
    }

    /**
     * The change event is tagged MerlinData.TOPOLOGY, which sets it apart from the plain
     * changedEvt raised alongside it.
     */
    private void markTopoDirty() {
        changedEvt(MerlinData.TOPOLOGY);
    }

    private static LineSeg3D toLineSeg3D(LineSeg strut) {
        return new LineSeg3D(strut.p1, strut.p2);
    }

    /**
     * Orders candidate side pairs for a thick door, cheapest first. A side scores 0 when its edge
     * is the current attached edge on the same room, 1 when it is that edge on another room, and
     * otherwise 3 minus its overlap span with the matching door side, or MAX_VALUE with no
     * overlap. Example: side 1 matches its old edge and room (0), and side 2 overlaps by a span of
     * 0.8 (2 + 1 - 0.8 = 2.2), for a total of 2.2.
     */
    private Comparator<Pair<DoorLoc, DoorLoc>> getDoorLocComparator(final Point3d[] bndry) {
        return new Comparator<Pair<DoorLoc, DoorLoc>>() {
            // if doorLoc.edge is the attached edge, return 0 when the room
            // matches as well and 1 otherwise.
            // else return 3 - overlap, or Double.MAX_VALUE without overlap
            private double getCost(DoorLoc doorLoc, IEgressOccupiable comp1, LineSeg3D attachedEdge1,
                    Point3d doorP1, Point3d doorP2) {
                if (EgressDoor.toLineSeg3D(doorLoc.edge).equals(attachedEdge1)) {
                    if (doorLoc.room == comp1) {
                        return 0.0D;
                    }

                    return 1.0D;
                }

                double cost = 2.0D;

                double[] overlap = Inter3D.lineSegLineSegOverlap(
                        doorP1, doorP2, doorLoc.edge.p1,
                        doorLoc.edge.p2, 1.0E-9D, 1.0E-12D);

                if (overlap == null) {
                    return Double.MAX_VALUE;
                }

                return cost + 1.0D - (overlap[1] - overlap[0]);
            }

            // Both assignments are scored, pair.v1 to side 1 and pair.v1 to side 2, and the
            // cheaper one is kept, so a pair found in swapped order is not penalised.
            private double getCost(Pair<EgressDoor.DoorLoc, EgressDoor.DoorLoc> pair) {
                // figure out which order makes most sense (attached1 with 1,
                // or attached1 with 2)
                double cost1 = getCost((EgressDoor.DoorLoc) pair.v1,
                        d_comp1,
                        d_attachedEdge1, bndry[0], bndry[1])
                        + getCost((EgressDoor.DoorLoc) pair.v2,
                                d_comp2, d_attachedEdge2, bndry[2],
                                bndry[3]);

                double cost2 = getCost((EgressDoor.DoorLoc) pair.v1,
                        d_comp2, d_attachedEdge2, bndry[2], bndry[3])
                        + getCost((EgressDoor.DoorLoc) pair.v2,
                                d_comp1, d_attachedEdge1, bndry[0],
                                bndry[1]);

                return Math.min(cost1, cost2);
            }

            public int compare(Pair<EgressDoor.DoorLoc, EgressDoor.DoorLoc> p1, Pair<EgressDoor.DoorLoc,
                    EgressDoor.DoorLoc> p2) {
                double c1 = getCost(p1);
                double c2 = getCost(p2);
                // Only the sign of the difference is used, so equal costs compare as 0.
                // Collections.sort is stable, so tied pairs keep their nested-loop order.
                return (int) Math.signum(c1 - c2);
            }
        };
    }

    /**
     * Re-locates this door from its own boundary. A thick door first looks for room edges at
     * boundary[1] and boundary[2], tries every pairing in comparator order and keeps the first one
     * that findBoundaryDoor accepts, dropping room 2 when that result is an exit. If none fits, or
     * the door is thin, each side is searched again as a two-point door, and a result flagged
     * internal is skipped in favour of the next side.
     */
    private EgressDoor findDoor() {
        Point3d[] bndry = getGeom().getBoundary();
        EgressDoor door = null;
        List<Point3d[]> potentialBoundaries = new ArrayList();

        if (bndry.length > 2) {
            // thick door: look for room edges at both sides of the door
            final double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

            // pair up the locations found at both sides and try them
            // in order of least cost
            Collection<DoorLoc> doorLocs1 = findDoorLocs(
                    (MerlinData) getDomain(), bndry[1], 1.0E-6D, true, maxAngle);

            Collection<DoorLoc> doorLocs2 = findDoorLocs(
                    (MerlinData) getDomain(), bndry[2], 1.0E-6D, true, maxAngle);

            DoorSearchResult ret = null;
            if ((!doorLocs1.isEmpty()) && (!doorLocs2.isEmpty())) {
                List<Pair<DoorLoc, DoorLoc>> candidates = new ArrayList();
                for (DoorLoc doorLoc1 : doorLocs1) {
                    for (DoorLoc doorLoc2 : doorLocs2) {
                        candidates.add(new Pair(doorLoc1, doorLoc2));
                    }
                }

                Collections.sort(candidates, getDoorLocComparator(bndry));

                for (Pair<DoorLoc, DoorLoc> entry : candidates) {
                    DoorLoc doorLoc1 = (DoorLoc) entry.v1;
                    DoorLoc doorLoc2 = (DoorLoc) entry.v2;

                    LineSeg edge1 = doorLoc1.edge;
                    double edget1 = doorLoc1.edget;
                    // The range on edge 1 runs from boundary[1]'s location to boundary[0]
                    // projected onto the same edge, spanning the door's first side.
                    double edget2 = Inter3D.nearestTOnLineSeg(edge1.p1,
                            edge1.p2, bndry[0]);

                    ret = findBoundaryDoor(doorLoc1.room, edge1, edget1, edget2,
                            doorLoc2.room, doorLoc2.edge, maxAngle);
                    if (ret != null) {
                        IEgressOccupiable room2 = ret.isExit ? null : doorLoc2.room;

                        door = new EgressDoor(getName(), false, doorLoc1.room,
                                room2, ret.dg);
                        break;
                    }
                }
            }
            if (door == null) {
                // Each side is passed with its points reversed, boundary[1] before boundary[0] and
                // boundary[3] before boundary[2].
                potentialBoundaries.add(new Point3d[] { bndry[1], bndry[0] });
                potentialBoundaries.add(new Point3d[] { bndry[3], bndry[2] });
            }
        } else {
            potentialBoundaries.add(new Point3d[] { bndry[1], bndry[0] });
        }

        double maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

        for (Point3d[] locs : potentialBoundaries) {
            SearchResult result = findDoor((MerlinData) getDomain(),
                    locs[0], locs[1], getName(), d_forceAsExit, maxAngle, 1.0E-6D, true);

            if (result != null) {
                if (result.internal) {
                    continue; // internal doors are skipped
                } else {
                    door = result.door;
                }
                break;
            }
        }

        return door;
    }

    /**
     * Runs with updates paused. A found door has the current direction enum re-applied, so the
     * vector is fitted to its new centre line. Otherwise a roomless copy of the current geometry
     * keeps the raw vector, so imprintGeometry then clears both rooms. Conflicts are recomputed
     * with invalidDoorConflicts set, and the method returns true in every case.
     */
    public boolean updateTopo() {
        pauseUpdates();

        EgressDoor tmpDoor = findDoor();
        if (tmpDoor != null) {
            tmpDoor.setDirection(getDirection()); // just copy it
        } else {
            tmpDoor = new EgressDoor(getName(), d_forceAsExit, null, null,
                    d_attachedEdge1, d_attachedEdge2, d_tloc, d_width);
            tmpDoor.setDirectionVec(d_dirVec);
        }

        imprintGeometry(tmpDoor);

        d_conflicts = computeConflicts(true, true);

        resumeUpdates();

        return true;
    }

    /**
     * Accepts every type, so imprintGeometry keeps both rooms of the door it copies from.
     */
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        return true;
    }

    public Class<? extends IEgressObj>[] getTopoTypes() {
        return (Class[]) new Class[] { IEgressOccupiable.class, EgressDoor.class };
    }

    /**
     * Lists the non-null rooms and then every conflict partner, without removing duplicates: a
     * room on both sides, or a room that is also a conflict partner, appears more than once.
     */
    public Collection<? extends IEgressObj> getConnections() {
        List<IEgressObj> objs = new ArrayList();
        if (d_comp1 != null) {
            objs.add(d_comp1);
        }
        if (d_comp2 != null) {
            objs.add(d_comp2);
        }
        for (Pair<IEgressComp, IEgressComp.ConflictType> pair : d_conflicts) {
            objs.add((IEgressComp) (pair.v1));
        }
        return objs;
    }

    /**
     * Both slots are returned as they are, so either may be null.
     */
    public IEgressOccupiable[] getConnectedComps() {
        return new IEgressOccupiable[] { d_comp1, d_comp2 };
    }

    /**
     * True when either side is missing, including when both are. A door with the same room on both
     * sides is not an exit.
     */
    public boolean isExit() {
        return (d_comp2 == null) || (d_comp1 == null);
    }

    public boolean isThin() {
        return getGeom().isThin();
    }

    /**
     * Changing the flag in either direction collapses a two-sided door onto side 1, with room 1
     * and edge 1 on both sides. The change is then reported as a topology change.
     */
    public void setForceAsExit(boolean val) {
        if (val == d_forceAsExit) {
            return;
        }
        d_forceAsExit = val;

        if ((d_comp1 != null) && (d_comp2 != null)) {
            d_attachedEdge2 = d_attachedEdge1;
            d_comp2 = d_comp1;
        }

        markTopoDirty();
        changedEvt();
    }

    public void getConnectors(Collection<? super IEgressConnector> con) {
        con.add(this);
    }

    public UnitDouble getUDWidth() {
        return new UnitDouble(getWidth(), SI.METER);
    }

    public double getWidth() {
    	return d_width;
    }

    /**
     * Equal widths and values that are not positive return early; NaN fails the "> 0" test as
     * well. Example: edge 1 is 4 long and the new width is 1, giving a ratio of 0.25; with d_tloc
     * 0.5 the requested range is 0.375 to 0.625. calcStrutParam may adjust that range, and only
     * its midt and width are stored, and only if a boundary can still be built from them.
     */
    public void setWidth(double width) {
        if (d_width == width) {
            return;
        }
        if (!(width > 0.0D)) {
            return;
        }
        double totalRatio = width / d_attachedEdge1.length();

        double minTDelta = -0.5D * totalRatio;
        double maxTDelta = 0.5D * totalRatio;
        StrutUtil.StrutParam param = StrutUtil.calcStrutParam(
                convert(d_attachedEdge1), convert(d_attachedEdge2),
                d_tloc + minTDelta, d_tloc + maxTDelta, 0.0D, true);

        if (param == null) {
            return;
        }
        Point3d[] bndry = StrutUtil.calcStrutBoundary(convert(d_attachedEdge1),
                convert(d_attachedEdge2), param.midt, param.width);

        if (bndry == null) {
            return;
        }
        d_width = param.width;
        d_tloc = param.midt;

        markTopoDirty();
        changedEvt();
    }

    /**
     * Restores the transient conflict list and supplies the default state for streams that carry
     * none.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        d_conflicts = Collections.emptyList();

        if (d_state == null) {
            d_state = new ConstVariant(Boolean.valueOf(true));
        }
    }

    public boolean isWalkable(Point3d p) {
        return false;
    }

    /**
     * Finds EgressRoom geometry within radius of p, with stopAtFirst passed on to the locator. The
     * rooms' candidate edges are ranked by getPotentialDoorLocs, and the DoorLoc half of each
     * sorted pair is returned.
     */
    private static Collection<DoorLoc> findDoorLocs(MerlinData data,
            Point3d p, double radius, boolean stopAtFirst, double maxEdgeAngle) {
        PointGeomFinder<EgressRoom> search = new PointGeomFinder(
                p, radius, EgressRoom.class);

        data.geomLocation.getLocator().find(search.test, search.result,
                stopAtFirst);

        Collection<? extends IEgressOccupiable> rooms = search.getResults().keySet();

        List<Pair<DoorDist, DoorLoc>> list = getPotentialDoorLocs(
                rooms, p, radius, maxEdgeAngle);

        return theUtil.map(list, pair -> (DoorLoc) pair.v2);
    }

    /**
     * Returns null as soon as either point has no nearby room edge. Pairs whose two points lie on
     * their edges (within 1e-6, the root of the squared bound) and whose edges are aligned are
     * queued first, followed by every remaining pair. The first non-exit door that is thin, or any
     * non-exit door met before an exit, is returned at once; otherwise the first exit door found
     * is returned, or null.
     */
    public static SearchResult findDoor(MerlinData data, Point3d mouseP1, Point3d mouseP2,
            String doorName, boolean forceAsExit, double maxEdgeAngle, double pick_radius,
            boolean stopAtFirst) {
        // door locations near each point, sorted by distance
        Collection<DoorLoc> doorLocs1 = findDoorLocs(data, mouseP1, pick_radius,
                stopAtFirst, maxEdgeAngle);

        if (doorLocs1.isEmpty()) {
            return null;
        }
        Collection<DoorLoc> doorLocs2 = findDoorLocs(data, mouseP2, pick_radius,
                stopAtFirst, maxEdgeAngle);

        if (doorLocs2.isEmpty()) {
            return null;
        }
        List<Pair<DoorLoc, DoorLoc>> candidates;

        final double ON_EDGE_EPSILON_SQ = 1.0E-12D;

        candidates = new ArrayList(doorLocs1.size() * doorLocs2.size());

        for (DoorLoc doorLoc1 : doorLocs1) {
            if (Inter3D.nearestPointOnLineSeg(doorLoc1.edge.p1, doorLoc1.edge.p2, mouseP1)
                    .distanceSquared(mouseP1) > ON_EDGE_EPSILON_SQ) {
                continue; // mouse point is not on this edge
            }
            for (DoorLoc doorLoc2 : doorLocs2) {
                if (Inter3D.nearestPointOnLineSeg(doorLoc2.edge.p1, doorLoc2.edge.p2, mouseP2)
                        .distanceSquared(mouseP2) > ON_EDGE_EPSILON_SQ) {
                    continue; // mouse point is not on this edge
                }

                Vector3d tan1 = doorLoc1.edge.getTangent(0.0D, ICurve.Orient.POSITIVE, false);

                Vector3d tan2 = doorLoc2.edge.getTangent(0.0D, ICurve.Orient.POSITIVE, false);

                boolean isParallel = Util3D.testAligned(
                        doorLoc1.edge.p1, tan1,
                        doorLoc2.edge.p1, tan2, 1.0E-6D, 1.0E-6D);

                if (isParallel) {
                    candidates.add(new Pair(doorLoc1, doorLoc2));
                }
            }
        }
        for (DoorLoc doorLoc1 : doorLocs1) {
            for (DoorLoc doorLoc2 : doorLocs2) {
                Pair<DoorLoc, DoorLoc> pair = new Pair(doorLoc1, doorLoc2);

                // Pairs already queued in the aligned pass are skipped, as judged by Pair
                // equality.
                if (!candidates.contains(pair)) {
                    candidates.add(pair);
                }
            }
        }
        SearchResult bestInternalDoor = null;
        for (Pair<DoorLoc, DoorLoc> entry : candidates) {
            DoorLoc doorLoc1 = (DoorLoc) entry.v1;
            DoorLoc doorLoc2 = (DoorLoc) entry.v2;

            DoorSearchResult ret = findBoundaryDoor(doorLoc1.room, doorLoc1.edge,
                    doorLoc1.edget, doorLoc2.room, doorLoc2.edge,
                    doorLoc2.edget, maxEdgeAngle);

            if (ret == null) {
                continue;
            }
            // An exit result, made from one edge of one room, keeps only room 1.
            IEgressOccupiable room2 = ret.isExit ? null : doorLoc2.room;

            EgressDoor door = new EgressDoor(doorName, forceAsExit, doorLoc1.room,
                    room2, ret.dg);
            SearchResult val = new SearchResult(false, door);
            // The slot holds the first exit door seen. Once it is filled, only a thin non-exit
            // door can still end the search early.
            if ((door.isExit()) && (bestInternalDoor == null)) {
                bestInternalDoor = val;
            } else if ((!door.isExit())
                    && ((door.isThin()) || (bestInternalDoor == null))) {
                return val;
            }
        }
        return bestInternalDoor;
    }

    /**
     * Collects rooms within half maxWidth plus 1e-6 of p; for example, maxWidth 2 gives a radius
     * of 1.000001. It then tries in turn: edges passing within 1e-6 of p, in distance order; a
     * door between parallel edges inside each room; and finally the farther edges. The first
     * result that succeeds is returned.
     */
    public static SearchResult findDoor(MerlinData data, Point3d p, String doorName,
            boolean forceAsExit, double minOffsetT, double tdelta, double minWidth,
            double maxWidth, double maxEdgeAngle, boolean stopOnInternal) {
        SearchResult ret = null;

        double epsilon = 1.0E-6D;
        double radius = maxWidth * 0.5D + epsilon;
        PointGeomFinder<EgressRoom> search = new PointGeomFinder(
                p, radius, EgressRoom.class);

        // stopOnInternal is passed to the locator as its stop-at-first flag.
        data.geomLocation.getLocator().find(search.test, search.result, stopOnInternal);

        Collection<? extends IEgressOccupiable> rooms = search.getResults().keySet();

        if (rooms.isEmpty()) {
            return ret;
        }
        List<Pair<DoorDist, DoorLoc>> list = getPotentialDoorLocs(
                rooms, p, radius, maxEdgeAngle);

        for (Pair<DoorDist, DoorLoc> pair : list) {
            if (pair.v1.d_dist > epsilon) {
                // The list is sorted nearest first, so this pass ends at the first edge farther
                // than epsilon.
                break;
            }
            DoorLoc doorLoc = (DoorLoc) pair.v2;

            ret = findDoor(data, doorLoc.room, doorLoc.edge, doorLoc.edget, doorName,
                    forceAsExit, minOffsetT, tdelta, minWidth, maxWidth,
                    maxEdgeAngle, stopOnInternal);

            if (ret != null) {
                return ret;
            }
        }

        for (IEgressOccupiable room : search.getResults().keySet()) {
            EgressDoor door = findInternalDoor(doorName, room, p, minOffsetT, tdelta, minWidth,
                    maxWidth);
            if (door != null) {
                ret = new SearchResult(true, door);
                return ret;
            }
        }

        // Covers the edges skipped by the first pass: those within the radius but more than
        // epsilon from p.
        for (Pair<DoorDist, DoorLoc> pair : list) {
            if (pair.v1.d_dist > epsilon) {
                DoorLoc doorLoc = (DoorLoc) pair.v2;

                ret = findDoor(data, doorLoc.room, doorLoc.edge, doorLoc.edget,
                        doorName, forceAsExit, minOffsetT, tdelta, minWidth, maxWidth,
                        maxEdgeAngle, stopOnInternal);

                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    /**
     * Unless forceAsExit is set, tries a door to an edge of a nearby room. If that fails and
     * minWidth is exactly 0, builds a single-room exit door along attachedEdge covering tdelta of
     * length. Example: edge length 5, t 0.2 and tdelta 1 give edgeMaxT 0.2 + 1/5 = 0.4 before
     * getEdgeSegment applies minOffsetT and the 0 to 1 limits.
     */
    public static SearchResult findDoor(MerlinData data, IEgressOccupiable comp, LineSeg attachedEdge,
            double attachedEdgeT, String doorName, boolean forceAsExit, double minOffsetT,
            double tdelta, double minWidth, double maxWidth, double maxEdgeAngle,
            boolean stopAtFirst) {
        EgressDoor door = null;
        if (!forceAsExit) {
            door = findBoundaryDoor(data, doorName, comp, attachedEdge, attachedEdgeT,
                    minOffsetT, tdelta, minWidth, maxWidth, maxEdgeAngle, stopAtFirst);
        }

        if ((door == null) && (minWidth == 0.0D)) {
            double edgeMaxT = attachedEdgeT + tdelta / attachedEdge.length();

            double[] params = Geometry.getEdgeSegment(attachedEdge,
                    attachedEdgeT, edgeMaxT, 0.0D, 1.0D, minOffsetT, true);

            StrutUtil.StrutParam strutParam = StrutUtil.toStrutParam(
                    attachedEdge, params);
            if (strutParam != null) {
                LineSeg3D attachedEdge1 = convert(attachedEdge);
                door = new EgressDoor(doorName, forceAsExit, comp, null,
                        attachedEdge1, attachedEdge1, strutParam.midt,
                        strutParam.width);
            }
        }
        SearchResult ret = null;
        if (door != null) {
            ret = new SearchResult(false, door);
        }
        return ret;
    }

    /**
     * Returns the nearest candidate on one room as {edge, Double t}, or null when no edge
     * qualifies.
     */
    public static Object[] getPotentialDoorLoc(IEgressOccupiable room, Point3d p,
            double maxDist, double maxEdgeAngle) {
        Collection<DoorLoc> list = theUtil.map(getPotentialDoorLocs(
                Arrays.asList(new IEgressOccupiable[] { room }), p,
                maxDist, maxEdgeAngle),
                pair -> (DoorLoc) pair.v2);

        if (list.isEmpty()) {
            return null;
        }
        DoorLoc loc = list.iterator().next();
        return new Object[] { loc.edge, Double.valueOf(loc.edget) };
    }

    /**
     * Each room edge is a candidate unless it has zero length, tilts from the door plane by more
     * than maxEdgeAngle, or has no valid clamped parameter for p (NaN). A candidate is kept only
     * when the nearest point on it is strictly closer than maxDist. The result is sorted by
     * DoorDist, so ties in distance go to longer edges.
     */
    public static List<Pair<DoorDist, DoorLoc>> getPotentialDoorLocs(Collection<? extends IEgressOccupiable> rooms,
            Point3d p, double maxDist, double maxEdgeAngle) {
        final List<Pair<DoorDist, DoorLoc>> list = new ArrayList();
        for (IEgressOccupiable room : rooms) {
            List<LineSeg> edges = (List<LineSeg>) (List) GeomUtil.convertToLineSegs(
                    0.1D, room.getGeom());

            for (LineSeg attachedEdge : edges) {
                if (attachedEdge.p1.epsilonEquals(attachedEdge.p2, 1.0E-6D)) {
                    continue; // ignore zero-length edges
                }
                Vector3d tangent = attachedEdge.getTangent(0.0D,
                        ICurve.Orient.POSITIVE, false);

                double angle = Util3D.angleWithPlane(s_doorPlane, tangent, 1.0E-6D);

                if (theUtil.gt(angle, maxEdgeAngle, 1.0E-6D)) {
                    continue; // don't use edges that aren't in the door
                              // plane!
                }
                double t = Util.clampTIfValid(
                        Inter3D.nearestTOnLine(attachedEdge.p1,
                                tangent, p), 0.0D, 1.0D, 1.0E-6D);

                if (Double.isNaN(t)) {
                    continue;
                }
                Point3d p2 = Util3D.linePoint(attachedEdge.p1, tangent, t);

                double dist = p2.distance(p);
                if (dist < maxDist) {
                    Pair<DoorDist, DoorLoc> pair = new Pair(new DoorDist(dist, attachedEdge),
                            new DoorLoc(room, attachedEdge, t));

                    list.add(pair);
                }
            }
        }
        Collections.sort(list, new Comparator<Pair<DoorDist, DoorLoc>>() {
            public int compare(Pair<EgressDoor.DoorDist, EgressDoor.DoorLoc> p1,
                    Pair<EgressDoor.DoorDist, EgressDoor.DoorLoc> p2) {
                return ((EgressDoor.DoorDist) p1.v1).compareTo((EgressDoor.DoorDist) p2.v1);
            }
        });

        return list;
    }

    /**
     * Searches for a door between two parallel edges of one room, and only when the room is
     * walkable at mousePoint. Edges whose nearest point lies beyond sqrt(maxWidth^2 + tdelta^2)
     * are ignored; for example, maxWidth 1 and tdelta 0.3 give 1.09, a reach of about 1.044. The
     * door's attached edges are the two crossing segments A-C and B-D, with tloc 0.5, the same
     * room on both sides, and the gap |AC| as its width.
     */
    public static EgressDoor findInternalDoor(String doorName, IEgressOccupiable comp, Point3d mousePoint,
            double offsetT, double tdelta, double minWidth, double maxWidth) {
        EgressDoor door = null;
        double maxLenSq = maxWidth * maxWidth + tdelta * tdelta;

        if (!comp.isWalkable(mousePoint)) {
            return door;
        }
        List<LineSeg> edges = (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0.1D,
                comp.getGeom());

        for (int i = 0; i < edges.size(); i++) {
            LineSeg edge1 = (LineSeg) edges.get(i);

            if (theUtil.gt(Inter3D.nearestPointOnLineSeg(edge1.p1, edge1.p2,
                    mousePoint).distanceSquared(mousePoint), maxLenSq, 1.0E-6D)) {
                continue;
            }
            Vector3d tangent1 = edge1.getTangent(0.0D, ICurve.Orient.POSITIVE, false);

            Vector3d forward = Util3D.normalize(tangent1);

            for (int j = i + 1; j < edges.size(); j++) {
                LineSeg edge2 = (LineSeg) edges.get(j);

                if (theUtil.gt(Inter3D.nearestPointOnLineSeg(edge2.p1,
                        edge2.p2, mousePoint).distanceSquared(mousePoint),
                        maxLenSq, 1.0E-6D)) {
                    continue;
                }
                Vector3d tangent2 = edge2.getTangent(0.0D, ICurve.Orient.POSITIVE, false);

                if (!Util3D.testParallel(tangent1, tangent2, 1.0E-6D)) {
                    continue;
                }
                // The cross product with edge 1's direction must point along the door-plane
                // normal, so only one ordering of each parallel pair is accepted, and edge 1 falls
                // on a fixed side of edge 2.
                Vector3d reverseForward = Util3D.vectorN(edge2.p1, edge1.p1);

                reverseForward.cross(reverseForward, forward);
                if (!Util3D.testSameDir(reverseForward, s_doorPlane.getNormal(),
                        1.0E-6D)) {
                    continue;
                }
                double dist = Inter3D.nearestPointOnLine(edge1.p1, tangent1,
                        edge2.p1).distance(edge2.p1);

                if (!Util.checkRange(offsetT, tdelta, dist, 1.0E-6D)) {
                    continue; // gap isn't right size
                }
                // Projects edge 2's endpoints onto edge 1. After rectify, the pair is rejected
                // when its first parameter is at or past 1 or its second is at or below 0, meaning
                // edge 2's projection misses edge 1.
                double t1 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, edge2.p1);

                double t2 = Inter3D.nearestTOnLineSeg(edge1.p1, edge1.p2, edge2.p2);

                double[] realts = Util.rectify(new double[] { t1, t2 });

                if ((theUtil.ge(realts[0], 1.0D, 1.0E-6D))
                        || (theUtil.le0(realts[1], 1.0E-6D))) {
                    continue; // door doesn't overlap edge enough
                }
                Point3d doorA = edge1.evaluate(realts[0]);
                Point3d doorB = edge1.evaluate(realts[1]);

                Point3d doorC = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2,
                        doorA);

                Point3d doorD = Inter3D.nearestPointOnLineSeg(edge2.p1, edge2.p2,
                        doorB);

                // The door's span along edge 1, |AB|, must fall within minWidth and maxWidth.
                if (!Util.checkRange(minWidth, maxWidth, doorA.distance(doorB), 1.0E-6D)) {
                    continue;
                }
                // The quad A, C, D, B must contain the mouse point, so the door lands where the
                // user pointed.
                if (!Inter3D.pointInPoly(
                        1.0E-6D, mousePoint, new Point3d[] { doorA, doorC, doorD, doorB })) {
                    continue;
                }
                if (linesIntersectBoundary(
                        comp, doorA, doorC, doorB, doorD, new LineSeg[] { edge1, edge2 })) {
                    continue;
                }
                LineSeg3D doorSeg1 = new LineSeg3D(doorA, doorC);
                LineSeg3D doorSeg2 = new LineSeg3D(doorB, doorD);
                door = new EgressDoor(doorName, false, comp, comp,
                        doorSeg1, doorSeg2, 0.5D, doorA.distance(doorC));

                return door;
            }
        }
        return null;
    }

    /**
     * Reports whether either door side (p1-p2 or p3-p4) properly crosses a room edge. Both
     * intersection parameters must be strictly inside their segments: the first not within 1e-6 of
     * 0 or 1, the second between 1e-6 and 0.999999. Sides that merely touch an edge at an endpoint
     * are not counted.
     */
    private static boolean linesIntersectBoundary(IEgressOccupiable room, Point3d p1, Point3d p2,
            Point3d p3, Point3d p4, LineSeg... exclude) {
        List<LineSeg> edges = (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0.1D,
                room.getGeom());

        for (LineSeg comp : edges) {
            for (LineSeg exclude1 : exclude) {
                if (comp.equals(exclude1, false)) {
                    continue;
                }
            }
            double[] object1 = Inter3D.lineSegLineSegIntersection(
                    comp.p1, comp.p2, p1, p2, 1.0E-6D);
            if (object1 != null) {
                if (!theUtil.eq0(object1[0], 1.0E-6D)) {
                    if (!theUtil.eq(object1[0], 1.0D, 1.0E-6D)) {
                        if (object1[1] > 1.0E-6D) {
                            if (object1[1] < 0.999999D) {
                                return true;
                            }
                        }
                    }
                }
            }
            double[] object2 = Inter3D.lineSegLineSegIntersection(
                    comp.p1, comp.p2, p3, p4, 1.0E-6D);
            if (object2 != null) {
                if (!theUtil.eq0(object2[0], 1.0E-6D)) {
                    if (!theUtil.eq(object2[0], 1.0D, 1.0E-6D)) {
                        if (object2[1] > 1.0E-6D) {
                            if (object2[1] < 0.999999D) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects rooms touching a box around the point at attachedEdge1T. Every edge of those rooms
     * that is neither the attached edge itself nor zero length, and that lies within maxEdgeAngle
     * of it, is tried as the opposite side over a range of tdelta of length on edge 1. Candidates
     * are sorted by cross distance, so thin ones (0) come first. The first candidate that does not
     * overlap its rooms wins; if every candidate overlaps, the narrowest is used anyway.
     */
    public static EgressDoor findBoundaryDoor(MerlinData data, String doorName,
            IEgressOccupiable comp1, LineSeg attachedEdge1, double attachedEdge1T,
            double minOffsetT, double tdelta, double minWidth, double maxWidth,
            double maxEdgeAngle, boolean stopAtFirst) {
        if (data == null) {
            return null;
        }

        Vector3d tangent = attachedEdge1.getTangent(0.0D, ICurve.Orient.POSITIVE, true);

        EgressDoor door = null;

        List<Pair<Double, DoorGeom>> list = new ArrayList();

        Point3d p1 = Util3D.linesegPoint(
                attachedEdge1.p1, attachedEdge1.p2, attachedEdge1T);

        Collection<? extends IEgressOccupiable> rooms = findTouchingRooms(data, p1, attachedEdge1, maxWidth, stopAtFirst);

        for (IEgressOccupiable comp2 : rooms) {
            List<LineSeg> edges = (List<LineSeg>) (List) GeomUtil.convertToLineSegs(
                    0.1D, comp2.getGeom());

            for (LineSeg attachedEdge2 : edges) {
                if (((comp1 == comp2) && (attachedEdge1.equals(attachedEdge2, true)))
                        || (theUtil.eq0(attachedEdge2.lengthSq(), 1.0E-9D))) {
                    continue; // skip the attached edge itself and zero-length edges
                }
                Vector3d tangent2 = attachedEdge2.getTangent(0.0D,
                        ICurve.Orient.POSITIVE, true);

                double angle = Util3D.lineAngle(tangent, tangent2);

                if (angle > maxEdgeAngle) {
                    continue;
                }
                StrutUtil.StrutParam param = StrutUtil.calcStrutParam(attachedEdge1,
                        attachedEdge2, attachedEdge1T,
                        attachedEdge1T + tdelta / attachedEdge1.length(),
                        minOffsetT, true);

                if (param == null) {
                    continue;
                }
                Point3d[] bndry = StrutUtil.calcStrutBoundary(attachedEdge1,
                        attachedEdge2, param.midt, param.width);

                if (bndry == null) {
                    continue;
                }
                double width = 0.0D;
                if (bndry.length == 4) {
                    // The cross distance is the larger of boundary[0]-[3] and boundary[1]-[2]; for
                    // example, 0.2 and 0.25 give 0.25. Thin results skip the range check and keep
                    // 0.
                    width = Math.max(bndry[0].distance(bndry[3]), bndry[1].distance(bndry[2]));
                    if (!Util.checkRange(minWidth, maxWidth, width, 1.0E-6D)) {
                        continue;
                    }
                }
                DoorGeom dg = new DoorGeom(comp1, comp2, attachedEdge1,
                        param.midt, attachedEdge2, param.width, null, false);

                list.add(new Pair(Double.valueOf(width), dg));
            }
        }

        Collections.sort(list, new Comparator<Pair<Double, DoorGeom>>() {
            public int compare(Pair<Double, EgressDoor.DoorGeom> p1, Pair<Double, EgressDoor.DoorGeom> p2) {
                return ((Double) p1.v1).compareTo((Double) p2.v1);
            }
        });

        Optional<EgressDoor> optionalDoor = list.stream().map(pair -> (DoorGeom) pair.v2)
                .filter(dg -> !EgressDoor.doorOverlapsRooms(dg, dg.d_room1, dg.d_room2))
                .findFirst()
                .map(dg -> new EgressDoor(doorName, false, dg.d_room1, dg.d_room2, dg));

        if (optionalDoor.isPresent()) {
            door = (EgressDoor) optionalDoor.get();
        } else if (!list.isEmpty()) {
            DoorGeom bestDg = (DoorGeom) ((Pair) list.iterator().next()).v2;

            door = new EgressDoor(doorName, false, bestDg.d_room1,
                    bestDg.d_room2, bestDg);
        }
        return door;
    }

    /**
     * Maps the point at attachedEdge2T onto edge 1 to close the range that starts at
     * attachedEdge1T. When no corresponding parameter exists (NaN), there is no door.
     */
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable comp1, LineSeg attachedEdge1, double attachedEdge1T, IEgressOccupiable comp2,
            LineSeg attachedEdge2, double attachedEdge2T, double maxEdgeAngle) {
        Point3d p2 = attachedEdge2.evaluate(attachedEdge2T);
        double edge2MinT = StrutUtil.getCorrespondingT(
                attachedEdge2, attachedEdge1, p2);

        if (Double.isNaN(edge2MinT)) {
            return null;
        }

        return findBoundaryDoor(comp1, attachedEdge1, attachedEdge1T,
                edge2MinT, comp2, attachedEdge2, maxEdgeAngle);
    }

    /**
     * Rejects edge pairs whose angle exceeds maxEdgeAngle, then builds the strut over the given
     * range on edge 1 with no minimum offset. The result is flagged as an exit only when both
     * sides are the same edge of the same room. The DoorGeom carries no direction and disallows
     * manipulation.
     */
    private static DoorSearchResult findBoundaryDoor(IEgressOccupiable comp1, LineSeg attachedEdge1, double edge1MinT, double edge1MaxT,
            IEgressOccupiable comp2, LineSeg attachedEdge2, double maxEdgeAngle) {
        Vector3d tangent1 = attachedEdge1.getTangent(0.0D,
                ICurve.Orient.POSITIVE, true);

        Vector3d tangent2 = attachedEdge2.getTangent(0.0D,
                ICurve.Orient.POSITIVE, true);

        double angle = Util3D.lineAngle(tangent1, tangent2);

        if (angle > maxEdgeAngle) {
            return null;
        }
        StrutUtil.StrutParam param = StrutUtil.calcStrutParam(attachedEdge1,
                attachedEdge2, edge1MinT, edge1MaxT, 0.0D, false);

        if (param == null) {
            return null;
        }

        Point3d[] bndry = StrutUtil.calcStrutBoundary(attachedEdge1,
                attachedEdge2, param.midt, param.width);

        if (bndry == null) {
            return null; // no valid door boundary
        }
        boolean exitDoor = false;
        if ((comp1 == comp2) && (attachedEdge1.equals(attachedEdge2, true))) {
            exitDoor = true;
        }

        DoorGeom dg = new DoorGeom(comp1, comp2, attachedEdge1, param.midt,
                attachedEdge2, param.width, null, false);

        return new DoorSearchResult(dg, exitDoor);
    }

    /**
     * Checks room 1, then room 2 unless it is the same room.
     */
    private static boolean doorOverlapsRooms(DoorGeom dg, IEgressOccupiable room1, IEgressOccupiable room2) {
        if (doorOverlapsRoom(dg, room1)) {
            return true;
        }
        if ((room2 != room1) && (doorOverlapsRoom(dg, room2))) {
            return true;
        }
        return false;
    }

    /**
     * A null room or a faceless door model (a thin door) counts as no overlap. Both models are
     * cloned, so the room's own model is left unchanged. Every door face is tagged with group
     * Integer.MAX_VALUE before the merge, and any merged face that carries that group together
     * with another group is taken as overlap.
     */
    private static boolean doorOverlapsRoom(DoorGeom dg, IEgressOccupiable comp) {
        if (comp == null) {
            return false;
        }
        Model thisModel = dg.asModel();
        if (thisModel.getFaces().isEmpty()) {
            return false;
        }
        thisModel = (Model) thisModel.clone();

        int[] groups = new int[] { Integer.MAX_VALUE };
        for (Face f : (Collection<Face>) (Collection) thisModel.getFaces()) {
            f.groups = groups;
        }
        Model compModel = (Model) comp.getModel().clone();

        compModel.merge(thisModel);

        for (Face f : (Collection<Face>) (Collection) compModel.getFaces()) {
            if ((f.partOfGroup(Integer.MAX_VALUE)) && (f.groups.length > 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a box around p that extends maxWidth plus 1e-6 on each side along the in-plane normal
     * of the edge. Example: p at the origin with an edge along +x gives the normal (0,-1,0), so
     * maxWidth 2 spans y from -2.000001 to 2.000001. The 0.001 padding on each axis keeps the box
     * from being flat in x and z. The identity set removes duplicate rooms and keeps them in the
     * order found.
     */
    private static Collection<? extends IEgressOccupiable> findTouchingRooms(MerlinData data, Point3d p, LineSeg attachedEdge, double maxWidth, boolean stopAtFirst) {
        LinkedIdentityHashSet comps = new LinkedIdentityHashSet();

        Vector3d tangent = attachedEdge.getTangent(0.0D, ICurve.Orient.POSITIVE, true);

        Vector3d normal = Util3D.cross(tangent, s_doorPlane.getNormal());

        normal.normalize();

        double RESIZE_EPS = 1.0E-6D;
        Vector3d tdiff = Util3D.scale(normal, maxWidth + RESIZE_EPS);

        Point3d min = Util3D.sub(p, tdiff);
        Point3d max = Util3D.add(p, tdiff);
        Rectifier.rectify(min, max);

        min.x -= 0.001D;
        max.x += 0.001D;
        min.y -= 0.001D;
        max.y += 0.001D;
        min.z -= 0.001D;
        max.z += 0.001D;

        AABox box = new AABox(min, max);
        Box3d searchBox = new Box3d(box);
        CollResult test = new CollResult(comps, EgressRoom.class);

        data.geomLocation.getLocator().find((ITest) searchBox, test, stopAtFirst);
        return comps;
    }

    /**
     * Builds a fresh DoorGeom from the current fields on every call, so its cached shape is also
     * rebuilt on first use. Manipulation is allowed because getModificationsAllowed returns true.
     */
    @Override
    public DoorGeom getGeom() {
        return new DoorGeom(d_comp1, d_comp2, convert(d_attachedEdge1), d_tloc,
                convert(d_attachedEdge2), d_width, d_dirVec, getModificationsAllowed());
    }

    @Override
    public void setGeom(IGeom geom) {
        if (!(geom instanceof DoorGeom)) {
            return;
        }

        setGeom((DoorGeom) geom, true);
    }

    /**
     * Copies only the edges, location, width and direction; the rooms carried in the DoorGeom are
     * ignored here.
     */
    public void setGeom(DoorGeom door, boolean markTopoDirty) {
        d_attachedEdge1 = convert(door.d_attachedEdge1);
        d_attachedEdge2 = convert(door.d_attachedEdge2);
        d_tloc = door.d_tloc;
        d_width = door.d_width;

        d_dirVec = door.d_dirVec;

        if (markTopoDirty) {
            markTopoDirty();
        }
        changedEvt();
    }

    /**
     * Properties that are not IMerlinDispProps produce empty display geometry. Props are added to
     * the builder in the same order, and with the same counts, as the primitives appended to
     * geoms, and generateDisplayGeom adds its own props for the direction marker.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        if (!(props instanceof IMerlinDispProps)) {
            return DisplayGeom.EMPTY;
        }

        IMerlinDispProps iprops = (IMerlinDispProps) props;

        DoorGeom dgeom = getGeom();
        IGeom srcGeom = dgeom;

        if (srcGeom.getNumPrims(7) == 0) {
            return DisplayGeom.EMPTY;
        }
        // Lifts a copy of the geometry by 0.001 along z, keeping the door drawn just above room
        // geometry in the same plane.
        Matrix4d xform = Util.translateMat(0.0D, 0.0D, 0.001D);

        srcGeom = srcGeom.transform(xform, IGeom.XformOp.RETAINED);

        List<IGeom> geoms = new ArrayList();
        geoms.add(srcGeom);

        int numFaces = srcGeom.getNumPrims(1);
        int numEdges = srcGeom.getNumPrims(2);

        // Thin door geometry is a single segment with no faces.
        assert ((numFaces != 0) || (numEdges == 1));

        PropsBuilder builder = new PropsBuilder();
        if (numFaces == 0) {
            IMerlinDispProps.EgressType etype = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                    : IMerlinDispProps.EgressType.THIN_DOOR;

            IPrimProps eprops = iprops.getEdgeProps(
                    this, etype, getOpacity());

            builder.add(eprops, 1);
        } else {
            IMerlinDispProps.EgressType etype = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR
                    : IMerlinDispProps.EgressType.THICK_DOOR;

            IPrimProps fprops = iprops.getFaceProps(
                    this, etype, getColor(), getOpacity());

            IPrimProps eprops = iprops.getEdgeProps(this,
                    IMerlinDispProps.EgressType.BOUNDARY, getOpacity());

            builder.add(fprops, numFaces);
            builder.add(eprops, numEdges);

            // Both door sides, boundary[0]-[1] and boundary[2]-[3], are drawn as extra edges in
            // the thin or exit style, which is why two edge props are added.
            etype = isExit() ? IMerlinDispProps.EgressType.EXIT_DOOR : IMerlinDispProps.EgressType.THIN_DOOR;

            Point3d[] bndry = dgeom.getBoundary();
            eprops = iprops.getEdgeProps(this, etype, getOpacity());

            LineSeg edge1 = new LineSeg(bndry[0], bndry[1]);
            LineSeg edge2 = new LineSeg(bndry[2], bndry[3]);

            geoms.add(edge1.transform(xform, IGeom.XformOp.RETAINED));

            geoms.add(edge2.transform(xform, IGeom.XformOp.RETAINED));

            builder.add(eprops, 2);
        }

        if (d_dirVec != null) {
            Point3d[] bndry = dgeom.getBoundary();

            IGeom dirGeom = EgressDoorDir.generateDisplayGeom(this,
                    iprops, d_dirVec, bndry, d_comp1, d_comp2, builder);

            if (dirGeom != null) {
                geoms.add(dirGeom);
            }
        }
        IGeom finalGeom = GeomUtil.group(geoms);

        return new DisplayGeom(finalGeom, builder.finalizeProps());
    }

    private Point3d[] getInfernoDoorVerts() {
        // thick doors are exported as the side whose room needs no extra
        // geometry, otherwise as the door's centre line
        Point3d[] bndry = getGeom().getBoundary();
        // A thick door between two distinct rooms exports side boundary[0]-[1] when room 1 needs
        // no extra geometry, or else side boundary[2]-[3] when room 2 needs none. In every other
        // thick case the centre line is used, from the midpoint of boundary[1]-[2] to the midpoint
        // of boundary[3]-[0].
        if (bndry.length == 4) {
            if ((d_comp1 != null) && (d_comp2 != null) && (d_comp1 != d_comp2)) {
                EgressRoom extra1 = getExtraGeom(d_comp1);
                EgressRoom extra2 = getExtraGeom(d_comp2);

                if (extra1 == null) {
                    bndry = new Point3d[] { bndry[0], bndry[1] };
                } else if (extra2 == null) {
                    bndry = new Point3d[] { bndry[2], bndry[3] };
                }
            }
            if (bndry.length == 4) {
                LineSeg edge1 = new LineSeg(Util3D.getMidPoint(bndry[1],
                        bndry[2]), Util3D.getMidPoint(bndry[3], bndry[0]));

                bndry = new Point3d[] { edge1.p1, edge1.p2 };
            }
        }
        return bndry;
    }

    /**
     * Exports one segment per door, typed as an exit or an internal door by isExit.
     */
    @Override
    public void getInfernoGeom(List<InfernoGeom> infernoGeoms, double maxError) {
        Point3d[] verts = getInfernoDoorVerts();

        LineSeg edge = new LineSeg(verts[0], verts[1]);
        InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;

        infernoGeoms.add(new InfernoGeom(this, type, edge));
    }

    /**
     * Thin doors need nothing extra. With two distinct rooms the quad is split at its centre line:
     * room 1 gets the half next to side boundary[0]-[1], with the whole quad as a fallback, and
     * room 2 gets the half next to boundary[2]-[3]. A door with the same room on both sides offers
     * the whole quad. The first candidate whose model has faces is returned, otherwise null.
     */
    @Override
    public EgressRoom getExtraGeom(IEgressOccupiable room) {
        Point3d[] bndry = getGeom().getBoundary();

        if (bndry.length == 2) {
            return null; // no geometry is needed
        }
        assert ((room == d_comp1) || (room == d_comp2));

        List<Point3d[]> pointLists = new ArrayList();
        if (d_comp1 != d_comp2) {
            Point3d mid1 = Util3D.getMidPoint(bndry[1], bndry[2]);
            Point3d mid2 = Util3D.getMidPoint(bndry[3], bndry[0]);

            if (room == d_comp1) {
                pointLists.add(new Point3d[] { bndry[0], bndry[1], mid1, mid2 });
            } else {
                pointLists.add(new Point3d[] { mid2, mid1, bndry[2], bndry[3] });
            }
            if (room == d_comp1) {
                pointLists.add(bndry);
            }
        } else {
            pointLists.add(bndry);
        }

        IGeom doorGeom;
        for (Point3d[] pointList : pointLists) {
            doorGeom = DoorGeom.getGeom(pointList);

            Model model = new Model();

            for (IFace f : (List<IFace>) (List) GeomUtil.explode(doorGeom, new Class[] { IFace.class })) {
                merlin.geom.GeomUtil.addFaceToModel(f, model, 0);
            }
            for (ICurve c : (List<ICurve>) (List) GeomUtil.explode(doorGeom, new Class[] { ICurve.class })) {
                merlin.geom.GeomUtil.addCurveToModel(c, model, 1);
            }

            // Faces whose plane normal has negative z are flipped, so every face of the extra room
            // points up.
            List<Face> toFlip = new ArrayList();
            for (Face f : (Collection<Face>) (Collection) model.getFaces()) {
                if (f.plane.getNormal().z < 0.0D) {
                    toFlip.add(f);
                }
            }
            for (Face f : toFlip) {
                f.flipOrient();
            }
            EgressRoom room2 = new EgressRoom("", model);
            if (!room2.getModel().getFaces().isEmpty()) {
                return room2;
            }
        }
        return null;
    }

    /**
     * Keys are matched by identity, and every key, door-specific or not, is then passed to the
     * superclass as well.
     */
    @Override
    public <T> void setProperty(Object type, T val) {
        if (type == WIDTH) {
            setWidth(((Double) val).doubleValue());
        } else if (type == TRAVEL_DIR) {
            setDirection((EgressDoorDir) val);
        } else if (type == FLOWRATE) {
            setFlowrate((IEgressFlowrate) val);
        } else if (type == STATE) {
            setState((IVariant) val);
        }
        super.setProperty(type, val);
    }

    @Override
    public Object getProperty(Object type) {
        if (type == WIDTH) {
            return Double.valueOf(getWidth());
        }
        if (type == TRAVEL_DIR) {
            return getDirection();
        }
        if (type == FLOWRATE) {
            return getFlowrate();
        }
        if (type == STATE) {
            return getState();
        }
        return super.getProperty(type);
    }

    @Override
    public Set<Object> getPropTypes(int mode) {
        return PROP_TYPES;
    }

    public boolean getModificationsAllowed() {
        return true;
    }

    /**
     * Converts between LineSeg3D, used for the stored fields, and LineSeg, used by DoorGeom and
     * the geometry calls, by reusing the endpoints.
     */
    private static LineSeg3D convert(LineSeg strut) {
    	return new LineSeg3D(strut.p1, strut.p2);
    }

    private static LineSeg convert(LineSeg3D strut) {
        return new LineSeg(strut.p1, strut.p2);
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so a checked throwable passes through without a
        // throws clause; the return type only lets callers write "throw sneakyThrow(ex)".
        throw (T) thrown;
    }

    /**
     * A candidate door spot: a room, one of its edges, and the parameter on that edge nearest the
     * search point.
     */
    private static class DoorLoc {
        public final LineSeg edge;
        public final double edget;
        public final IEgressOccupiable room;

        public DoorLoc(IEgressOccupiable room, LineSeg edge, double edget) {
            this.room = room;
            this.edge = edge;
            this.edget = edget;
        }
    }

    /**
     * Sort key for candidate locations: nearer first (distances within 1e-6 tie), then the longer
     * edge, then edges with a positive direction sign.
     */
    private static class DoorDist implements Comparable<DoorDist> {
        private final double d_dist;
        private final LineSeg d_edge;
        private final boolean d_dirPos;

        public DoorDist(double dist, LineSeg edge) {
            d_dist = dist;
            d_edge = edge;

            Vector3d dir = d_edge.getTangent(0.0D, ICurve.Orient.POSITIVE, false);

            // The sign comes from the first non-zero component of the tangent among x, y and z.
            // For example, a tangent (0,-3,0) has x dot 0 and y dot -3, so d_dirPos is false.
            double angle = dir.dot(EgressDoor.s_xDir);
            if (angle == 0.0D) {
                angle = dir.dot(EgressDoor.s_yDir);
                if (angle == 0.0D) {
                    angle = dir.dot(EgressDoor.s_zDir);
                }
            }
            if (angle > 0.0D) {
                d_dirPos = true;
            } else {
                d_dirPos = false;
            }
        }

        public int compareTo(DoorDist rhs) {
            int ret = theUtil.compare(d_dist, rhs.d_dist, 1.0E-6D);

            if (ret != 0) {
                return ret;
            }

            // The arguments are reversed relative to the distance comparison, so a longer edge
            // sorts first.
            ret = Double.compare(rhs.d_edge.lengthSq(), d_edge.lengthSq());

            if (ret != 0) {
                return ret;
            }

            if (d_dirPos != rhs.d_dirPos) {
                if (d_dirPos) {
                    return -1;
                }
                return 1;
            }

            return 0;
        }
    }

    /**
     * isExit is set only when both sides are the same edge of the same room.
     */
    public static class DoorSearchResult {
        public final DoorGeom dg;
        public final boolean isExit;

        public DoorSearchResult(DoorGeom dg, boolean isExit) {
            this.dg = dg;
            this.isExit = isExit;
        }
    }

    /**
     * internal is true only for doors found by findInternalDoor through the point-based findDoor.
     */
    public static class SearchResult {
        public final boolean internal;
        public final EgressDoor door;

        public SearchResult(boolean internal, EgressDoor door) {
            this.internal = internal;
            this.door = door;
        }
    }

    /**
     * The value form of a door. Every field is final except the lazily built shape, so the cache
     * stays in step with the data. getBoundary returns two points for a thin door, four for a
     * thick door, and null when StrutUtil cannot fit one.
     */
    public static class DoorGeom implements IGeom, IManipulatable {
        public final boolean d_allowManip;

        public final Vector2d d_dirVec;

        public final LineSeg d_attachedEdge1;
        public final LineSeg d_attachedEdge2;
        public final IEgressOccupiable d_room1;
        public final IEgressOccupiable d_room2;

        private IGeom d_geom;

        public final double d_tloc;
        public final double d_width;

        public DoorGeom(IEgressOccupiable room1, IEgressOccupiable room2,
                LineSeg attachedEdge1, double tloc, LineSeg attachedEdge2,
                double width, Vector2d dirVec, boolean allowManip) {
            d_room1 = room1;
            d_room2 = room2;

            d_attachedEdge1 = attachedEdge1;
            d_attachedEdge2 = attachedEdge2;
            d_tloc = tloc;
            d_width = width;

            d_dirVec = dirVec;

            d_allowManip = allowManip;
        }

        /**
         * A null direction clears the vector; otherwise it is fitted to the centre line as in
         * EgressDoor.setDirection. When the result is unchanged this same instance is returned,
         * otherwise a copy with the new vector.
         */
        public EgressDoor.DoorGeom setDirection(Vector2d dir) {
            Vector2d tmpDirVec = null;

            if (dir != null) {
                Point3d[] bndry = getBoundary();

                LineSeg line;
                if (bndry.length != 2) {
                    Point3d p1 = Util3D.getMidPoint(bndry[0], bndry[3]);
                    Point3d p2 = Util3D.getMidPoint(bndry[1], bndry[2]);
                    line = new LineSeg(p1, p2);
                } else {
                    line = new LineSeg(bndry[0], bndry[1]);
                }

                tmpDirVec = EgressDoorDir.adjustForDoor(dir, line);
            }

            if (theUtil.equal(tmpDirVec, d_dirVec)) {
                return this;
            }
            return new DoorGeom(d_room1, d_room2, d_attachedEdge1, d_tloc, d_attachedEdge2, d_width, tmpDirVec, d_allowManip);
        }

        public boolean isValid() {
            return getBoundary() != null;
        }

        public boolean isThin() {
            Point3d[] bndry = getBoundary();

            return bndry.length == 2;
        }

        public boolean isAxisAlignedBlock(Matrix4d xform) {
            return false;
        }

        public boolean isShell() {
            return true;
        }

        /**
         * A new instance is returned only when either edge's optimize returned a different object.
         */
        public IGeom optimize(IPointOptimizer opt) {
            LineSeg attachedEdge1b = d_attachedEdge1.optimize(opt);
            LineSeg attachedEdge2b = d_attachedEdge2.optimize(opt);

            if (((attachedEdge1b != d_attachedEdge1) || (attachedEdge2b != d_attachedEdge2))) {
                return new DoorGeom(d_room1, d_room2, attachedEdge1b, d_tloc,
                        attachedEdge2b, d_width, d_dirVec, d_allowManip);
            }

            return this;
        }

        public int getNumPrims(int primitives) {
            return getGeom().getNumPrims(primitives);
        }

        public boolean canExplode() {
            return true;
        }

        public Collection<IGeom> explode(Collection<IGeom> geoms) {
            geoms.add(getGeom());
            return geoms;
        }

        public AABox getBoundingBox(AABox box) {
            return getGeom().getBoundingBox(box);
        }

        public IDOF getDOF() {
            return IDOF.FREE;
        }

        /**
         * Width is kept as the same fraction of edge 1; for example, width 1 on an edge of length
         * 4 becomes width 2 when the edge is scaled to length 8. If the transformed boundary's
         * normal no longer points up, both edges are reversed and tloc is mirrored (0.3 becomes
         * 0.7). Rooms are dropped from the result.
         */
        public IGeom transform(Matrix4d xform, IGeom.XformOp op) {
            double ratio = d_width / d_attachedEdge1.length();

            LineSeg attachedEdge1 = new LineSeg(Util3D.xform(xform, d_attachedEdge1.p1), Util3D.xform(xform,
                            d_attachedEdge1.p2));

            LineSeg attachedEdge2 = new LineSeg(Util3D.xform(xform, d_attachedEdge2.p1), Util3D.xform(xform,
                            d_attachedEdge2.p2));

            double width = ratio * attachedEdge1.length();
            double tloc = d_tloc;

            Vector2d dirVec = null;
            if (d_dirVec != null) {
                dirVec = merlin.geom.GeomUtil.to2d(Util3D.xform(xform,
                        merlin.geom.GeomUtil.to3d(d_dirVec, false)), true);
            }

            Point3d[] bndry = StrutUtil.calcStrutBoundary(attachedEdge1,
                    attachedEdge2, d_tloc, width);

            if (bndry.length > 2) {
                Vector3d norm = Util3D.cross(
                        Util3D.vector(bndry[0], bndry[1]),
                        Util3D.vector(bndry[0], bndry[2]));

                norm.normalize();

                if (theUtil.lt0(
                        norm.dot(EgressDoor.s_zDir), 1.0E-6D)) {
                    attachedEdge1 = new LineSeg(attachedEdge1.p2, attachedEdge1.p1);

                    attachedEdge2 = new LineSeg(attachedEdge2.p2, attachedEdge2.p1);
                    tloc = 1.0D - tloc;
                }
            }
            return new DoorGeom(null, null, attachedEdge1, tloc, attachedEdge2, width, dirVec, d_allowManip);
        }

        public boolean intersectsBox(Object proxy, IIsectFilter filter, ConvexHull hull) {
            return getGeom().intersectsBox(proxy, filter, hull);
        }

        public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object proxy, Point3d p1, Point3d p2, Vector3d dir, ITest<AABox> test) {
            getGeom().pickPoints(collector, filter, proxy, p1, p2, dir, test);
        }

        public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
            getGeom().find(test, result);
        }

        public void getAll(IResult<? super IPrimitive> result) {
            getGeom().getAll(result);
        }

        /**
         * Built on first use from the boundary and reused after that; getBoundary itself is
         * recomputed on each call.
         */
        private IGeom getGeom() {
            if (d_geom != null) {
                return d_geom;
            }
            d_geom = getGeomUncached();

            return d_geom;
        }

        private IGeom getGeomUncached() {
            return getGeom(getBoundary());
        }

        /**
         * A null boundary logs to stderr and yields EmptyGeom. Two points yield a segment. Four
         * points yield a quad, triangulated when not coplanar, plus the two cross segments
         * boundary[1]-[2] and boundary[3]-[0].
         */
        public static IGeom getGeom(Point3d[] bndry) {
            if (bndry == null) {
                System.err.println("[EgressDoor.getDisplayGeom()] getBoundary() is null");

                return EmptyGeom.INSTANCE;
            }
            if (bndry.length == 2) {
                return new LineSeg(bndry[0], bndry[1]);
            }
            List<IGeom> geoms = new ArrayList(3);

            Quad quad = new Quad(bndry[0], bndry[1], bndry[2], bndry[3]);

            if (Util3D.areCoplanar(1.0E-6D, bndry)) {
                geoms.add(quad);
            } else {
                geoms.add(quad.triangulate(0.0D));
            }
            geoms.add(new LineSeg(bndry[1], bndry[2]));
            geoms.add(new LineSeg(bndry[3], bndry[0]));

            return new GeomGroup(geoms);
        }

        public Point3d[] getBoundary() {
            return StrutUtil.calcStrutBoundary(d_attachedEdge1, d_attachedEdge2,
                    d_tloc, d_width);
        }

        /**
         * Door faces go into group 0 and door curves into group 1 of a new model on each call.
         */
        public Model asModel() {
            IGeom geom = getGeom();
            Model model = new Model();

            for (IFace f : (List<IFace>) (List) GeomUtil.explode(geom, new Class[] { IFace.class })) {
                merlin.geom.GeomUtil.addFaceToModel(f, model, 0);
            }
            for (ICurve c : (List<ICurve>) (List) GeomUtil.explode(geom, new Class[] { ICurve.class })) {
                merlin.geom.GeomUtil.addCurveToModel(c, model, 1);
            }
            return model;
        }

        /**
         * Swaps the sides, making edge 2 primary, and refits location and width from where
         * boundary[2] and boundary[3] sit on edge 2. Example: parameters 0.2 and 0.6 on an edge 2
         * of length 5 give tloc 0.4 and width 0.4 * 5 = 2. Thin doors are returned unchanged, and
         * a null boundary yields null.
         */
        protected DoorGeom reverseDoor() {
            EgressDoor.DoorGeom door = this;

            Point3d[] bndry = door.getBoundary();
            if (bndry == null) {
                return null;
            }
            if (bndry.length == 2) {
                return door;
            }
            double edgeT1 = Util3D.tOnLineSeg(door.d_attachedEdge2.p1,
                    door.d_attachedEdge2.p2, bndry[2]);

            double edgeT2 = Util3D.tOnLineSeg(door.d_attachedEdge2.p1,
                    door.d_attachedEdge2.p2, bndry[3]);

            double newTLoc = (edgeT1 + edgeT2) * 0.5D;
            double newWidth = Math.abs(edgeT2 - edgeT1) * door.d_attachedEdge2.length();

            return new DoorGeom(door.d_room2, door.d_room1,
                    door.d_attachedEdge2, newTLoc,
                    door.d_attachedEdge1, newWidth, door.d_dirVec, door.d_allowManip);
        }

        /**
         * Returns no handles when manipulation is disallowed. Otherwise there is a room handle and
         * two endpoint handles for side 1, and the same three for side 2 on thick doors: 3 or 6
         * handles in all.
         */
        public Collection<? extends IHandle> generateManipHandles() {
            if (!d_allowManip) {
                return Collections.emptyList();
            }
            ArrayList list = new ArrayList(6);

            list.add(new RoomHandle(this, true));

            list.add(new EdgeLocHandle(this, true, true));

            list.add(new EdgeLocHandle(this, true, false));

            if (!isThin()) {
                list.add(new RoomHandle(this, false));

                list.add(new EdgeLocHandle(this, false, true));

                list.add(new EdgeLocHandle(this, false, false));
            }

            return list;
        }

        /**
         * Drags one endpoint of one door side along that side. Each successful modify replaces the
         * handle's DoorGeom, which end returns.
         */
        private class EdgeLocHandle implements IHandle {
            private final boolean d_edge1;
            private final boolean d_point1;

            private EgressDoor.DoorGeom d_geom;

            public EdgeLocHandle(EgressDoor.DoorGeom geom, boolean edge1, boolean point1) {
                d_geom = geom;
                d_edge1 = edge1;
                d_point1 = point1;
            }

            /**
             * Equality depends only on which side and which endpoint the handle controls.
             */
            public boolean equals(Object rhs) {
                if (rhs == this) {
                    return true;
                }
                return ((rhs instanceof EdgeLocHandle)) &&
                        (((EdgeLocHandle) rhs).d_edge1 == d_edge1)
                        && (((EdgeLocHandle) rhs).d_point1 == d_point1);
            }

            public IGeom getGeom() {
                return new Point(getLocation());
            }

            protected Point3d getLocation() {
                Point3d[] bndry = d_geom.getBoundary();
                // Side 2's endpoints are boundary[2] and boundary[3]; thin doors always use
                // boundary[0] and boundary[1].
                if ((!d_edge1) && (bndry.length != 2)) {
                    assert (bndry.length >= 4);
                    return d_point1 ? bndry[2] : bndry[3];
                }
                return d_point1 ? bndry[0] : bndry[1];
            }

            public ISnapConstraint getConstraint(Point3d orig) {
                Point3d[] bndry = d_geom.getBoundary();
                if ((!d_edge1) && (bndry.length != 2)) {
                    assert (bndry.length >= 4);

                    return new LineConstraint(bndry[2], Util3D.vectorN(bndry[2], bndry[3]));
                }

                return new LineConstraint(bndry[0], Util3D.vectorN(bndry[0], bndry[1]));
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return new Pair(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(EgressRoom.class,
                        GeomType.FACE_EDGE));
            }

            public void begin(Point3d location, ISnapConstraint constraint) {
            }

            /**
             * Projects the drag point onto the controlled edge's line. A thin door stretches the
             * edge to cover edge 2's projection as well, then builds a door of the old width from
             * the drag point: forward for endpoint 1, backward for the other. Example: width 1 on
             * a stretched edge of length 5 with t 0.3 gives maxT 0.5. Each failure throws before
             * d_geom is replaced, so the last good geometry stays.
             */
            public Object modify(Point3d location)
                    throws Exception {
                LineSeg attachedEdge1;
                LineSeg attachedEdge2;
                if (d_edge1) {
                    attachedEdge1 = d_geom.d_attachedEdge1;
                    attachedEdge2 = d_geom.d_attachedEdge2;
                } else {
                    attachedEdge1 = d_geom.d_attachedEdge2;
                    attachedEdge2 = d_geom.d_attachedEdge1;
                }
                Vector3d tangent1 = attachedEdge1.getTangent(0.0D,
                        ICurve.Orient.POSITIVE, false);

                Point3d proxy = Inter3D.nearestPointOnLine(attachedEdge1.p1, tangent1, location);

                if (d_geom.getBoundary().length == 2) {
                    double edgeT1 = 0.0D;
                    double edgeT2 = 1.0D;

                    double[] ats = new double[] { Util3D.tOnLineSeg(
                        attachedEdge1.p1, attachedEdge1.p2, attachedEdge2.p1),
                        Util3D.tOnLineSeg(attachedEdge1.p1,
                                    attachedEdge1.p2, attachedEdge2.p2) };

                    for (double at : ats) {
                        if (at > edgeT2) {
                            edgeT2 = at;
                        } else if (at < edgeT1) {
                            edgeT1 = at;
                        }
                    }
                    Point3d edgeA = attachedEdge1.evaluate(edgeT1);
                    Point3d edgeB = attachedEdge1.evaluate(edgeT2);

                    LineSeg attachedEdge1b = new LineSeg(edgeA, edgeB);

                    Vector3d tangent1b = attachedEdge1b.getTangent(0.0D,
                            ICurve.Orient.POSITIVE, false);

                    double t = Inter3D.nearestTOnLine(attachedEdge1b.p1, tangent1b, proxy);

                    double veerDir = 1.0D;
                    if (!d_point1) {
                        veerDir = -1.0D;
                    }
                    double maxT = t + veerDir * (d_geom.d_width / attachedEdge1b.length());

                    double[] params = Geometry.getEdgeSegment(attachedEdge1b, t, maxT,
                            0.0D, 1.0D, 0.0D, true);

                    if (params == null) {
                        throw new Exception();
                    }
                    StrutUtil.StrutParam strutParam = StrutUtil.toStrutParam(attachedEdge1b,
                            params);

                    EgressDoor.DoorGeom ret = new EgressDoor.DoorGeom(d_geom.d_room1,
                            d_geom.d_room2, attachedEdge1b, strutParam.midt, attachedEdge1b,
                            strutParam.width, d_geom.d_dirVec, d_geom.d_allowManip);

                    if (ret.getBoundary() == null) {
                        throw new Exception();
                    }
                    d_geom = ret;
                } else {
                    // Thick doors reverse the veer direction relative to the thin case. Edge 2 is
                    // clipped to planes perpendicular to edge 1 through its ends, extended by 1e-6
                    // in parameter, before the strut is refitted.
                    double tloc = Util3D.tOnLine(attachedEdge1.p1, tangent1, proxy);

                    double veerDir = -1.0D;
                    if (!d_point1) {
                        veerDir = 1.0D;
                    }
                    double maxT = tloc + veerDir * (d_geom.d_width / attachedEdge1.length());

                    double[] params = Geometry.getEdgeSegment(attachedEdge1, tloc, maxT,
                            0.0D, 1.0D, 0.0D, true);

                    if (params == null) {
                        throw new Exception();
                    }

                    Point3d p1 = attachedEdge1.evaluate(-1.0E-6D);
                    Point3d p2 = attachedEdge1.evaluate(1.000001D);

                    Vector3d tangent1b = Util3D.normalize(tangent1);
                    Plane3d plane1 = new Plane3d(tangent1b, p1);
                    Plane3d plane2 = new Plane3d(tangent1b, p2);

                    Vector3d tangent2 = attachedEdge2.getTangent(0.0D,
                            ICurve.Orient.POSITIVE, true);

                    Point3d p3 = Inter3D.linePlaneIntersection(
                            attachedEdge2.p1, tangent2, plane1, 1.0E-6D);

                    Point3d p4 = Inter3D.linePlaneIntersection(
                            attachedEdge2.p1, tangent2, plane2, 1.0E-6D);

                    if ((p3 == null) || (p4 == null)) {
                        throw new Exception();
                    }
                    LineSeg attachedEdge2b = new LineSeg(p4, p3);

                    StrutUtil.StrutParam strutParam = StrutUtil.calcStrutParam(attachedEdge1,
                            attachedEdge2b, tloc, maxT, 0.0D, true);

                    if (strutParam == null) {
                        throw new Exception();
                    }

                    EgressDoor.DoorGeom ret = new EgressDoor.DoorGeom(d_geom.d_room1,
                            d_geom.d_room2, attachedEdge1, strutParam.midt, attachedEdge2b,
                            strutParam.width, d_geom.d_dirVec, d_geom.d_allowManip);

                    // When side 2 is dragged, the edges were passed in swapped order, so
                    // reverseDoor puts the clipped original edge 1 back as the first side.
                    if (!d_edge1) {
                        ret = ret.reverseDoor();
                    }
                    if ((ret == null) || (ret.getBoundary() == null)) {
                        throw new Exception();
                    }
                    d_geom = ret;
                }

                return d_geom;
            }

            public Object end() {
                return d_geom;
            }
        }

        /**
         * Drags the midpoint of one door side onto another room edge to re-attach that side,
         * keeping the opposite side fixed.
         */
        protected static class RoomHandle implements IHandle {
            private final boolean d_edge1;
            private final EgressDoor.DoorGeom d_origGeom;

            private EgressDoor.DoorGeom d_geom;

            public RoomHandle(EgressDoor.DoorGeom geom, boolean edge1) {
                d_geom = geom;
                d_origGeom = geom;
                d_edge1 = edge1;
            }

            /**
             * With matching thinness the handles match on side alone. Otherwise a handle that
             * started thin matches only when this one controls side 2, and a handle that started
             * thick matches any.
             */
            public boolean equals(Object rhs) {
                if (rhs == this) {
                    return true;
                }
                if (!(rhs instanceof RoomHandle)) {
                    return false;
                }
                RoomHandle handle = (RoomHandle) rhs;
                if (handle.d_origGeom.isThin() == d_geom.isThin()) {
                    return d_edge1 == handle.d_edge1;
                }
                if (handle.d_origGeom.isThin()) {
                    return !d_edge1;
                }
                return true;
            }

            public Pair<SnapMode, IIsectFilter> getPickFilter() {
                return new Pair(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(EgressRoom.class,
                        GeomType.FACE_EDGE));
            }

            public IGeom getGeom() {
                return new Point(getLocation());
            }

            protected Point3d getLocation() {
                Point3d[] bndry = d_geom.getBoundary();

                if ((!d_edge1) && (bndry.length != 2)) {
                    assert (bndry.length >= 4);

                    return Util3D.getMidPoint(bndry[2], bndry[3]);
                }
                return Util3D.getMidPoint(bndry[0], bndry[1]);
            }

            public ISnapConstraint getConstraint(Point3d orig) {
                return null;
            }

            public void begin(Point3d location, ISnapConstraint constraint) {
            }

            /**
             * The fixed side is the opposite one: offset 0 picks boundary[2] and [3] (or [0] and
             * [1] on a thin door, since indices wrap modulo 2), and offset 2 picks [0] and [1].
             * Both points are projected onto the fixed edge to give the door's range there.
             */
            public Object modify(Point3d location)
                    throws Exception {
                Point3d[] bndry = d_geom.getBoundary();

                Point3d p1;
                Point3d p2;
                LineSeg attachedEdge2;
                IEgressOccupiable room2;
                if (d_edge1) {
                    attachedEdge2 = d_geom.d_attachedEdge2;
                    room2 = d_geom.d_room2;
                } else {
                    attachedEdge2 = d_geom.d_attachedEdge1;
                    room2 = d_geom.d_room1;
                }

                int offset = d_edge1 ? 0 : 2;

                p1 = bndry[((offset + 2) % bndry.length)];
                p2 = bndry[((offset + 3) % bndry.length)];

                double maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);

                MerlinData data = (MerlinData) MerlinApp.getApp().getData();
                // The search runs inside a read section on the application data, and endRead in
                // finally closes it even when no location fits and an Exception is thrown.
                data.beginRead();
                try {
                    Collection<EgressDoor.DoorLoc> doorLocs = EgressDoor.findDoorLocs(
                        (MerlinData) MerlinApp.getApp().getData(), location, 1.0E-6D, false, maxEdgeAngle);

                    if (doorLocs.isEmpty()) {
                        throw new Exception();
                    }
                    Vector3d tangent2 = attachedEdge2.getTangent(0.0D, ICurve.Orient.POSITIVE, false);

                    double edget1 = Inter3D.nearestTOnLine(attachedEdge2.p1,
                            tangent2, p1);

                    double edget2 = Inter3D.nearestTOnLine(attachedEdge2.p1,
                            tangent2, p2);

                    for (EgressDoor.DoorLoc doorLoc : doorLocs) {
                        EgressDoor.DoorSearchResult ret = EgressDoor.findBoundaryDoor(
                            room2, attachedEdge2, edget1, edget2,
                            doorLoc.room, doorLoc.edge, maxEdgeAngle);

                        if (ret != null) {
                            EgressDoor.DoorGeom dg = ret.dg;
                            // findBoundaryDoor treats the fixed side as side 1, so dragging side 1
                            // needs reverseDoor to put the re-attached edge back in first place.
                            // The previous direction vector is then re-applied.
                            if (d_edge1) {
                                dg = dg.reverseDoor();
                            }
                            if ((dg == null) || (dg.getBoundary() == null)) {
                                throw new Exception();
                            }
                            d_geom = dg.setDirection(d_geom.d_dirVec);
                            return d_geom;
                        }
                    }
                    throw new Exception();
                } finally {
                    data.endRead();
                }
            }

            public Object end() {
                return d_geom;
            }
        }
    }
}
