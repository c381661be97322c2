/*
 * Represents one occupant in an egress model: a name, a profile of properties evaluated with a
 * per-agent seed, a behavior, a visibility flag and an OccLocation that bundles a point, a room,
 * the overlapping agents and wall and filter flags. Edits go through setters that pause updates,
 * mark topology or overlap as dirty and fire change events, so the owning MerlinData can react,
 * and updateTopo then asks the domain for a valid location. Topology connections are the current
 * room plus any overlapping agents, kept up to date through connectTo and disconnectFrom. The
 * generic getProperty and setProperty route property keys to these same setters. A nested geometry
 * with a single handle lets the agent be dragged; each move is re-resolved to a valid location and
 * rejected if it finds no room, overlaps walls or fails the room filter.
 */
package merlin.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.IDistributedVal;
import merlin.data.stat.UrnUtil;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

/**
 * Models a human occupant
 */
public class EgressAgent extends AMerlinObj implements
        Serializable, IEgressObj // occupants can have connections to rooms and
                                 // to overlapping agents
{
    /** @see java.io.Serializable */
    static final long serialVersionUID = 1L;

    public static final UnitDouble AVG_SHOULDER_WIDTH = new UnitDouble(
            0.4558, SI.METER);
    public static final Object NAME = NamedMerlinObj.NAME;
    /**
     * These keys are matched by identity (==) in getProperty and setProperty, so callers must pass
     * these exact objects; an equal string built elsewhere is not recognised.
     */
    public static final Object LOC = "Agent.LOC";
    public static final Object ORIENT = "Agent.ORIENT";
    public static final Object PROFILE = "Agent.Profile";
    public static final Object BEHAVIOR = "Agent.Behavior";
    
    /**
     * Fills in a missing profile, and assigns a new profile seed to agents
     * read from files older than VER_0004.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Serialized fields are restored first, so the checks below see the values that were read
        // from the stream.
        ois.defaultReadObject();
        
        // A stream can carry no profile, and a fresh OccProfile keeps later calls such as
        // getRoomFilter from dereferencing null.
        if (d_profile == null)
        {
            d_profile = new OccProfile();
        }
        
        // For streams older than VER_0004, the seed that defaultReadObject restored is replaced
        // with a newly generated one.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0004))
        {
            d_profileSeed = OccProfile.newSeed();
        }
    }

    /**
     * Key set returned by getPropTypes whatever the requested type: the profile's property types
     * combined with the agent's own keys.
     */
    private static final Set<Object> s_propTypes = Sets.appendLHS(OccProfile.PROP_TYPES,
            new Object[] { LOC, NAME, PROFILE, BEHAVIOR, MerlinData.VISIBILITY });

    /**
     * Exit information read from older files.
     */
    private Object d_exit = null; // can be either null, a EgressDoor, or a
                                  // Set<EgressDoor>

    private String d_name;
    /**
     * Profile supplying property values; clone gives the copy its own profile, but setProfile
     * stores the passed object itself.
     */
    private OccProfile d_profile;
    /**
     * Passed to getDistVal on every distributed lookup, so agents sharing one profile can still
     * differ.
     */
    private long d_profileSeed;
    private Behavior d_behavior;
    /**
     * Changed only through setVisible, which fires VISIBILITY only when the value actually
     * changes.
     */
    private boolean d_visible = true;

    // occupants have a location, that can be in space or on a surface. Changing
    // the surface (like changing rooms) requires a seperate action
    private OccLocation d_location = new OccLocation(new Point3d());

    /**
     * Shollow copy this agent, but create a new profile. Be sure to apply a new
     * random seed if you don't want clones to have the same properties.
     */
    @SneakyThrows
    public EgressAgent clone()
    {
        // super.clone copies fields shallowly, so the name, behavior and location object are
        // shared with this agent.
        EgressAgent rval = (EgressAgent)super.clone();
        
        // The profile is cloned so that editing the copy's profile leaves this agent's profile
        // alone; the seed is copied unchanged.
        rval.d_profile = (OccProfile)d_profile.clone();

        return rval;
    }

    /**
     * Construct a new agent with supplied behaviors and profile information,
     * using a new random profile seed.
     * 
     * @param profile the profile to use when calculating values for this agent
     * @param behaviors the behaviors to use for this agent's pathfinding
     */
    public EgressAgent(OccProfile profile, Behavior behaviors)
    {
        // Delegates with a seed from OccProfile.newSeed, so each agent made this way gets its own
        // seed.
        this(profile, behaviors, OccProfile.newSeed());
    }

    /**
     * Construct a new valid, empty agent with supplied behaviors and profile
     * information.
     * 
     * @param profile the profile to use when calculating values for this agent
     * @param behaviors the behaviors to use for this agent's pathfinding
     * @param profileSeed the random seed to use for evaluating distributions in
     *            the profile.
     */
    public EgressAgent(OccProfile profile, Behavior behaviors, long profileSeed)
    {
        // The profile must already have a parent profile; this is checked only when assertions are
        // enabled.
        assert profile.getProfParent() != null;

        d_profile = profile;
        d_behavior = behaviors;
        d_profileSeed = profileSeed;
    }


    /**
     * Agents write no topology.
     */
    public void writeTopology(ObjectOutputStream oos) throws IOException
    {
    }

    /**
     * Agents read no topology.
     */
    public void readTopology(ObjectInputStream ois)
        throws IOException, ClassNotFoundException
    {
    }

    /**
     * Gets the filter used to determine which connections are valid for general
     * crowd-movement (i.e., whether stairs are accepted).
     */
    public Predicate<IEgressOccupiable> getRoomFilter()
    {
        // The filter is built from the profile held at call time, so after a profile change
        // callers need to ask again.
        return getRoomFilter(d_profile);
    }
    
    /**
     * Gets the room filter appropriate for a particular occupant profile.
     * 
     * @param profile The agent's profile.
     * @return The room filter that describes which rooms this agent can move to for general crowd-movement.
     */
    public static Predicate<IEgressOccupiable> getRoomFilter(OccProfile profile)
    {
        // Takes the dominant value of the stair-use property. For example, a dominant true accepts
        // every occupiable, and false accepts everything except stairs.
        if (UrnUtil.getDominant(profile.getProperty(OccProfile.PROP_CAN_USE_STAIRS)))
        {
            return Filters.<IEgressOccupiable>acceptAll(IEgressOccupiable.class);
        }
        else
        {
            // The negated type filter rejects EgressStair instances and accepts every other
            // occupiable.
            return (new TypeFilter(EgressStair.class)).negate();
        }
    }
    
    /**
     * Gets a copy of this agent that can later be passed to restoreFrom.
     */
    public Object getRestoreObj()
    {
        // Returns a clone, so later edits to this agent do not change the snapshot; the snapshot
        // also has its own profile copy.
        return clone();
    }
    
    /**
     * Replaces the state of this agent with another's.
     */
    public void restoreFrom(Object state)
    {
        assert state instanceof EgressAgent;
        
        EgressAgent aState = (EgressAgent)state;

        // Updates are paused so that the field changes below are delivered as one batch when
        // resumeUpdates runs.
        pauseUpdates();
        d_name = aState.d_name;
        // Goes through setProfile so the profile's domain is set and topology is marked dirty;
        // afterwards this agent holds the snapshot's profile object itself.
        setProfile(aState.d_profile);
        d_behavior = aState.d_behavior;
        d_profileSeed = aState.d_profileSeed;
        d_visible = aState.d_visible;
        // setLocation takes only the point from the snapshot. The current room, overlap list and
        // flags stay until the topology is recomputed.
        setLocation(aState.d_location);
        changedEvt();
        resumeUpdates();
    }
    
    // //////////////////////////////////////////////////////////////
    // IEgressObj Interface
    // //////////////////////////////////////////////////////////////
    
    public boolean updateTopo()
    {
        // Re-resolves the current point against the domain, using a shoulder width sampled from
        // the profile, the stair filter and this agent. The result replaces the whole location,
        // including room and overlap data. Requires the domain to be a MerlinData, and always
        // reports true.
        d_location = ((MerlinData)getDomain()).findValidOccLocation(d_location.point, getShoulderWidth(), true, true, true, getRoomFilter(), this);

        changedEvt();
        return true;
    }
    
    /**
     * Open spots are only reported while no room has been assigned.
     */
    public boolean hasOpenSpots(Class<? extends IEgressObj> c)
    {
        // The requested class is ignored; only whether a room is assigned matters.
        return getRoom() == null;
    }

    /**
     * Tell my domain my topology needs updating
     */
    private void markTopoDirty()
    {
        // A TOPOLOGY event is what signals the domain that this agent's connections need
        // recomputing.
        changedEvt(MerlinData.TOPOLOGY);
    }
    
    @Override
    public Class<? extends IEgressObj>[] getTopoTypes()
    {
        // Matches getConnections: an agent connects to occupiable rooms and to other agents.
        return new Class[] { IEgressOccupiable.class, EgressAgent.class };
    }
    
    /**
     * Gets both the room and overlapping agents as a single collection.
     */
    public Collection<? extends IEgressObj> getConnections()
    {
        // Capacity is the overlap count plus one slot for the room. For example, a room and two
        // overlapping agents give a list of three, with the room first.
        ArrayList<IEgressObj> rval = new ArrayList<IEgressObj>(d_location.getOverlappingAgents().size() + 1);
        if (d_location.room != null)
        {
            rval.add(d_location.room);
        }
        rval.addAll(d_location.getOverlappingAgents());
        return rval;
    }
    
    public void connectTo(IEgressObj obj)
    {
        if (obj instanceof EgressAgent)
        {
            // Only agents are recorded here, because the room comes from updateTopo. An event
            // fires only when add reports a change, so repeated connects stay silent.
            if (d_location.add((EgressAgent)obj))
            {
                changedEvt();
            }
        }
    }
    
    public void disconnectFrom(IEgressObj egressObj)
    {
        if (egressObj instanceof IEgressOccupiable)
        {
            // Only the currently assigned room is cleared; disconnecting from any other room
            // changes nothing.
            if (d_location.room == egressObj)
            {
                // clear the room only
                d_location = new OccLocation(null, d_location.getOverlappingAgents(), d_location.overlapsWalls, d_location.failsFilter, d_location.point);
                changedEvt();
            }
        }
        else if (egressObj instanceof EgressAgent)
        {
            if (d_location.remove((EgressAgent)egressObj))
            {
                changedEvt();
            }
        }
    }

    @Override
    protected void addToDomain(MerlinData data, IMerlinObj topParent)
    {
        super.addToDomain(data, topParent);
        // Registered after the superclass has attached the agent, so overlap tracking sees it as
        // part of this domain.
        data.agentOverlapDetector.add(this);
        
        d_profile.setDomain(data);
    }
    
    @Override
    protected void removeFromDomain(MerlinData data, IMerlinObj topParent)
    {
        // Undoes addToDomain in reverse order: the profile is detached first and the superclass
        // runs last.
        d_profile.setDomain(null);
        
        data.agentOverlapDetector.remove(this);
        super.removeFromDomain(data, topParent);
    }

    /**
     * Tell my domain I have changed location
     */
    private void markOverlapDirty()
    {
        // Agents without a domain skip overlap tracking; addToDomain registers them once they are
        // added.
        if (getDomain() != null)
        {
            ((MerlinData)getDomain()).agentOverlapDetector.update(this);
        }
    }
    
    public boolean isVisible()
    {
        return d_visible;
    }

    public void setVisible(boolean val)
    {
        if (val != d_visible)
        {
            d_visible = val;
            changedEvt(MerlinData.VISIBILITY);
        }
    }

    public void setName(String name)
    {
        d_name = name;
        // Unlike setVisible, this fires NAME even when the name is unchanged.
        changedEvt(NAME);
    }

    public String getName()
    {
        return d_name;
    }

    public UnitDouble getShoulderWidth()
    {
        // Passes a fresh Random together with the profile seed to getDistVal.
        return calcDistributedProfileVal(OccProfile.PROP_DIAMETER, new Random());
    }
    
    public UnitDouble getMaxShoulderWidth()
    {
        // The distribution's upper bound, not this agent's sampled width.
        return d_profile.getProperty(OccProfile.PROP_DIAMETER).getMax();
    }

    public UnitDouble getMaxSpeed()
    {
        // assume max is available
        return d_profile.getProperty(OccProfile.PROP_MAXVEL).getMax();
    }

    public String getModelId()
    {
        // Evaluated like the shoulder width: a fresh Random plus this agent's profile seed.
        return d_profile.getDistVal(OccProfile.PROP_OCCMODEL, new Random(), d_profileSeed);
    }
    
    public long getProfileSeed()
    {
        return d_profileSeed;
    }
    
    public void newProfileSeed()
    {
        setProfileSeed(OccProfile.newSeed());
    }
    
    /**
     * Sets the seed used to evaluate distributed profile values.
     */
    public void setProfileSeed(long profileSeed)
    {
        // An unchanged seed returns early, so no dirty marks or events are raised.
        if (d_profileSeed == profileSeed)
        {
            return;
        }
        
        d_profileSeed = profileSeed;
        
        // Sampled values such as the diameter depend on the seed, so topology and overlap are both
        // marked dirty.
        updateProps();
    }
    
    public void setLocation(OccLocation location)
    {
        // The whole location is compared, so a location with the same point but different room
        // data still proceeds.
        if (d_location.equals(location))
        {
            return;
        }
        
        // Only the new point is taken. Room, overlapping agents, wall flag and filter flag are
        // carried over from the old location until updateTopo recomputes them.
        d_location = new OccLocation(d_location.room, d_location.getOverlappingAgents(), d_location.overlapsWalls, d_location.failsFilter, location.point);
        
        markTopoDirty();
        markOverlapDirty();
        changedEvt(LOC);
    }

    public IEgressOccupiable getRoom()
    {
        return d_location.room;
    }

    public Point3d getLocation()
    {
        return d_location.point;
    }
    
    /**
     * gets the agent's full location information.
     */
    public OccLocation getLocInfo()
    {
        return d_location;
    }
    
    public IGeom getGeom()
    {
        // The radius is half a sampled shoulder width in geometry length units; for example, a
        // width of 0.46 m gives a radius of 0.23. The current location and room filter are
        // captured at call time.
        return new AgentGeom(d_location, getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5, getRoomFilter());
    }
    
    public void setGeom(IGeom geom)
    {
        // AgentGeom comes from handle drags and Point from generic edits; any other geometry type
        // is ignored.
        if (geom instanceof AgentGeom)
        {
            setLocation(((AgentGeom)geom).location);
        }
        else if (geom instanceof Point)
        {
            setLocation(new OccLocation(((Point)geom).loc));
        }
    }
    
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        // Agents contribute no display geometry here, and the picking methods below do nothing.
        return DisplayGeom.EMPTY;
    }
    
    public void pickPoints(IIsectCollector result, IIsectFilter filter, Point3d p1, Point3d p2, Vector3d dir, ITest<AABox> boxTest)
    {
    }
    
    public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull hull)
    {
        
    }
    
    public void getAll(IBoxCollector out, IIsectFilter filter)
    {
        
    }
    
    public String toString()
    {
        return "name=" + d_name + " loc=" + getLocation();
    }

    public OccProfile getProfile()
    {
        return d_profile;
    }

    public void setProfile(OccProfile profile)
    {
        // The profile is stored as given, and its domain is set before the events fire.
        d_profile = profile;
        d_profile.setDomain(getDomain());
        pauseUpdates();
        // changing the profile changes everything
        
        markTopoDirty();
        changedEvt(PROFILE);
        resumeUpdates();
    }
    
    public void setProfileParent(OccProfile profileParent)
    {
        // Paused so the dirty mark and the PROFILE event go out together.
        pauseUpdates();
        // changing the profile changes everything
        
        d_profile.setProfParent(profileParent);
        
        markTopoDirty();
        changedEvt(PROFILE);
        resumeUpdates();
    }
    
    public Object getAndClearPre9ExitObj()
    {
        // The raw legacy exit object is returned once; a second call returns null.
        Object rval = d_exit;
        d_exit = null;
        
        return rval;
    }
    
    @SuppressWarnings("unchecked")
    public Set<EgressDoor> getAndClearPre17Exits()
    {
        // The finally block clears d_exit after the return value is chosen, so each legacy value
        // is handed out only once.
        try
        {
            if (d_exit == null)
            {
                return Collections.emptySet();
            }
            else if (d_exit instanceof EgressDoor)
            {
                // A single door is wrapped in a one-element set so callers always receive a set.
                return Sets.fromArrayIHS((EgressDoor)d_exit);
            }
            else
            {
                return (Set<EgressDoor>)d_exit;
            }
        }
        finally
        {
            d_exit = null;
        }
    }

    public Behavior getBehavior()
    {
        return d_behavior;
    }

    public void setBehavior(Behavior b)
    {
        d_behavior = b;
        changedEvt();
    }

    public Set<Object> getPropTypes(int propType)
    {
        // The same key set is returned whatever propType is requested.
        return s_propTypes;
    }

    public Object getProperty(Object param)
    {
        // Keys are tested in order, and OccProfile.Prop is checked before IsLocalProp.
        if (param == MerlinData.VISIBILITY)
        {
            return isVisible();
        }
        else if (param == LOC)
        {
            return getLocation(); 
        }
        else if (param == NAME)
        {
            return d_name;
        }
        else if (param == PROFILE)
        {
            return d_profile;
        }
        else if (param == BEHAVIOR)
        {
            return getBehavior();
        }
        else if (param instanceof OccProfile.Prop)
        {
            // Distributed properties return a sampled value for this agent, not the distribution
            // itself.
            return getProfileProp((OccProfile.Prop<?>)param);
        }
        else if (param instanceof OccProfile.IsLocalProp)
        {
            return getProfile().getProperty(param);
        }
        else if (param == OccProfile.PROP_PROF_PARENT)
        {
            return getProfile().getProfParent();
        }
        
        // Unknown keys get the NOT_SUPPORTED marker rather than null.
        return NOT_SUPPORTED;
    }

    public <T> void setProperty(Object prop, T val)
    {
        if (prop == MerlinData.VISIBILITY)
        {
            setVisible((Boolean)val);
        }
        else if (prop == NAME)
        {
            d_name = (String)val;
            changedEvt(prop);
        }
        else if (prop == PROFILE)
        {
            setProfile((OccProfile)val);
        }
        else if (prop == BEHAVIOR)
        {
            setBehavior((Behavior)val);
        }
    else if (prop instanceof OccProfile.Prop)
        {
            setProfileProp((OccProfile.Prop<T>)prop, val);
        }
        else if (prop instanceof OccProfile.IsLocalProp)
        {
        	OccProfile.IsLocalProp isLocalProp = (OccProfile.IsLocalProp)prop;
            // False removes the property from this profile. True writes back the currently
            // resolved value, so for a distributed property the sampled value, say 0.45, becomes a
            // constant distribution of 0.45.
            if (!(Boolean)val)
            {
                // remove the property locally, set to disabled
                removeProfileProp(isLocalProp.prop);
            }
            else
            {
                Object preVal = getProfileProp(isLocalProp.prop);
                
                setProfileProp(isLocalProp.prop, preVal);
            }
        }
        else if (prop == OccProfile.PROP_PROF_PARENT)
        {
            setProfileParent((OccProfile)val);
        }
        else
        {
            // Unknown keys are silently ignored when assertions are disabled.
            assert false : "Unsupported Operation: <EgressAgent>.setProperty(" + prop + ")";
        }
    }
    
    @SuppressWarnings("unchecked")
    public Object getProfileProp(OccProfile.Prop prop)
    {
        if (prop.isDistributed())
        {
            // Sampled with a fresh Random and this agent's seed, in the same way as
            // getShoulderWidth.
            return calcDistributedProfileVal(prop, new Random());
        }
        else
        {
            return getProfile().getProperty(prop);
        }
    }
    
    public <T> T calcDistributedProfileVal(OccProfile.Prop<? extends IDistributedVal<T>> prop, Random rnd)
    {
        assert prop.isDistributed();
        
        return getProfile().getDistVal(prop, rnd, getProfileSeed()); 
    }
    
    @SuppressWarnings("unchecked")
    public void setProfileProp(OccProfile.Prop prop, Object val)
    {
        if (prop.isDistributed())
        {
            // The plain value is wrapped in a constant distribution by setDistributedProfileProp.
            setDistributedProfileProp(prop, val);
        }
        else
        {
            setConstantProfileProp(prop, val);
        }
    }
    
    @SuppressWarnings("unchecked")
    private void setConstantProfileProp(OccProfile.Prop<?> prop, Object val)
    {
        // Pausing groups the property write and the resulting dirty marks and event into one
        // batch.
        pauseUpdates();
        getProfile().setProperty((OccProfile.Prop)prop, val);
        propChanged(prop);
        resumeUpdates();
    }
    
    /**
     * Sets a distributed property to a constant distribution of the given value.
     */
    public <T> void setDistributedProfileProp(OccProfile.Prop<? extends IDistributedVal<T>> prop, T val)
    {
        assert prop.isDistributed();
        // The plain value becomes a constant distribution, so later sampling always yields that
        // value.
        setConstantProfileProp(prop, prop.newDistConstant(val));
    }
    
    public void removeProfileProp(OccProfile.Prop<?> prop)
    {
        pauseUpdates();
        // Removal follows the same notification path as setting a property, so dependent topology
        // and overlap are refreshed.
        getProfile().remove(prop);
        
        propChanged(prop);
        
        resumeUpdates();
    }
    
    protected void propChanged(OccProfile.Prop<?> prop)
    {
        // Geometric properties invalidate topology; the diameter also invalidates overlap
        // tracking, because it sets the agent's size.
        if (prop.geometric)
        {
            markTopoDirty();
        }
        
        if (prop == OccProfile.PROP_DIAMETER)
        {
            markOverlapDirty();
        }

        changedEvt(PROFILE);
    }

    public void updateProps()
    {
        // Everything is refreshed, since any sampled value may have changed.
        markTopoDirty();
        markOverlapDirty();
        changedEvt(PROFILE);
    }

    /**
     * Immutable snapshot of a location, a radius and a room filter; edits produce new instances
     * instead of changing this one.
     */
    protected static class AgentGeom implements IGeom, IManipulatable
    {
        private final OccLocation location;
        private final double radius;
        private final Predicate<IEgressOccupiable> roomFilter;
        
        public AgentGeom(OccLocation location, double radius, Predicate<IEgressOccupiable> roomFilter)
        {
            this.location = location;
            this.radius = radius;
            this.roomFilter = roomFilter;
        }
        
        public IGeom optimize(IPointOptimizer optimizer)
        {
            return this;
        }
        
        public AABox getBoundingBox(AABox out)
        {
            Point3d center = location.point;
            
            // A cube of side 2 × radius around the point; the out argument is ignored. For
            // example, centre (1,2,0) and radius 0.25 give (0.75,1.75,-0.25) to (1.25,2.25,0.25).
            Point3d min = new Point3d(center.x - radius, center.y - radius, center.z - radius);
            Point3d max = new Point3d(center.x + radius, center.y + radius, center.z + radius);
            
            return new AABox(min, max);
        }

        public IDOF getDOF()
        {
            return IDOF.FREE;
        }

        public void pickPoints(IIsectCollector result, IIsectFilter filter, Object parentChain, Point3d p1,
                Point3d p2, Vector3d dir, ITest<AABox> boxTest)
        {
        }

        public boolean intersectsBox(Object parentChain, IIsectFilter filter, ConvexHull hull)
        {
            return false;
        }

        public IGeom transform(Matrix4d mat, XformOp op)
        {
            // The transformed point is re-resolved against the application's current data, using
            // twice the radius as the width; unlike updateTopo, no agent is passed.
            Point3d newPt = Util3D.xform(mat, location.point);
            
            OccLocation newLoc = ((MerlinData)MerlinApp.getApp().getData()).findValidOccLocation(newPt, new UnitDouble(radius * 2.0, Geometry.LENGTH_UNIT), true, true, true, roomFilter);
            
            return new AgentGeom(newLoc, radius, roomFilter);
        }

        public boolean isAxisAlignedBlock(Matrix4d mat)
        {
            return false;
        }

        public boolean isShell()
        {
            return false;
        }

        public int getNumPrims(int min)
        {
            return 0;
        }

        public void find(ITest<AABox> boxTest, IResult<? super IPrimitive> out)
        {
        }

        public void getAll(IResult<? super IPrimitive> out)
        {
        }

        public boolean canExplode()
        {
            return false;
        }

        public Collection<IGeom> explode(Collection<IGeom> out)
        {
            return out;
        }

        public Collection<? extends IHandle> generateManipHandles()
        {
            // A single handle moves the agent's location.
            return Collections.singleton(new LocHandle(this));
        }
        
        protected static class LocHandle implements IHandle
        {
            private AgentGeom d_geom;
            
            public LocHandle(AgentGeom geom)
            {
                d_geom = geom;
            }
            
            /** @see Object */
            public boolean equals(Object rhs)
            {
                if (rhs == this)
                {
                    return true;
                }
                else if (!(rhs instanceof LocHandle))
                {
                    return false;
                }
                
                // Any LocHandle equals any other LocHandle, whatever geometry it holds.
                return true;
            }

            public IGeom getGeom()
            {
                // The handle is shown as a point at the current snapshot's location.
                return new Point(d_geom.location.point);
            }
            
            public Pair<SnapMode, IIsectFilter> getPickFilter()
            {
                // Picking is limited to faces of occupiables, and the override below also requires
                // that occupants are allowed there.
                IIsectFilter filter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE)
                {
                    public boolean acceptPickObject(Object groupElement)
                    {
                        return super.acceptPickObject(groupElement) && ((IEgressOccupiable)groupElement).getOccupantsAllowed();
                    }
                };
                
                return new Pair<SnapMode, IIsectFilter>(SnapMode.FILTERED_TWO_PASS, filter);
            }

            public ISnapConstraint getConstraint(Point3d pickPt)
            {
                return null;
            }

            public void begin(Point3d start, ISnapConstraint constraint)
            {
            }

            public AgentGeom modify(Point3d pos) throws Exception
            {
                // The same lookup as transform, with the radius doubled back into a width.
                OccLocation newLoc = ((MerlinData)MerlinApp.getApp().getData()).findValidOccLocation(pos, new UnitDouble(d_geom.radius * 2.0, Geometry.LENGTH_UNIT), true, true, true, d_geom.roomFilter);
                // A move is accepted only if it finds a room, does not overlap walls and passes
                // the filter; otherwise the exception leaves the previous geometry in place.
                if (null != newLoc.room && !newLoc.overlapsWalls && !newLoc.failsFilter)
                {
                    d_geom = new AgentGeom(newLoc, d_geom.radius, d_geom.roomFilter);
                    return d_geom;
                }
                
                throw new Exception(); // reject invalid locations
            }

            public AgentGeom end()
            {
                // The last accepted geometry, or the starting one if no modify call succeeded.
                return d_geom;
            }
        }
    }
}
