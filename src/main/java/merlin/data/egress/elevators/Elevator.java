package merlin.data.egress.elevators;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.IEgressObj;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom> implements IMerlinGeomSrc
{
    /**
     * Changing this makes previously saved elevators unreadable.
     */
    static final long serialVersionUID = 2273482934324398172L;
    
    //
    // Constants
    //

    /** Property identifier for the discharge room. */
    public static final Object PROP_DISCHARGE_ROOM = "Elevator.DISCHARGE_ROOM";
    
    /** Property identifier for the discharge floor. */
    public static final Object PROP_DISCHARGE_FLOOR = "Elevator.DISCHARGE_FLOOR";
    
    /** Property identifier for the open delay. */
    public static final Object PROP_OPEN_DELAY = "Elevator.OPEN_DELAY";
    
    /** Property identifier for the close delay. */
    public static final Object PROP_CLOSE_DELAY = "Elevator.CLOSE_DELAY";
    
    /** Property identifier for the servable floors. */
    public static final Object PROP_SERVABLE_FLOORS = "Elevator.SERVABLE_FLOORS";

    /** Property identifier for the floor priority. */
    public static final Object PROP_FLOOR_PRIORITY = "Elevator.FLOOR_PRIORITY";
    
    /** Property identifier for the level data. */
    public static final Object PROP_LEVEL_DATA = "Elevator.LEVEL_DATA";
        
    /** Property identifier for the nominal load. */
    public static final Object PROP_NOMINAL_LOAD = "Elevator.NOMINAL_LOAD";

    public static final Set<Object> LOCAL_PROPS;
    private static final Set<Object> ALL_PROPS;
    
    static
    {
        LOCAL_PROPS = Sets.appendLHS(GeomComposite.PROP_TYPES, 
                new Object[] { PROP_DISCHARGE_ROOM, PROP_DISCHARGE_FLOOR, PROP_OPEN_DELAY, PROP_CLOSE_DELAY,
                    PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA, PROP_FLOOR_PRIORITY, PROP_NOMINAL_LOAD });
        
        ALL_PROPS = Sets.appendLHS(LOCAL_PROPS, new Object[] { MerlinData.ENABLED });
    }

    //
    // State
    //
        
    private Map<ElevatorRoom, LevelData> d_roomLevelData = new LinkedIdentityHashMap();
    private ElevatorRoom d_dischargeRoom;
    private List<ElevatorRoom> d_levelPriority;
    
    private UnitDouble d_occSeparation = new UnitDouble(1.0, NonSI.FOOT);
    private UnitDouble d_openDelay = new UnitDouble(5.0, SI.SECOND);
    private UnitDouble d_closeDelay = new UnitDouble(5.0, SI.SECOND);
    private UnitDouble d_nominalLoad;
        
    //
    // Construction
    //
    
    public Elevator(String name)
    {
        super(name);
        
        d_levelPriority = Collections.emptyList();
        d_nominalLoad = null;
    }
    
    //
    // GeomComposite methods
    //

    @Override
    public Predicate<ICompElement> getFilter()
    {
        return CompFilter.INSTANCE;
    }

    @Override
    public Object getRestoreObj()
    {
        Elevator ret = (Elevator)super.getRestoreObj();
        
        // The snapshot shares the priority list instance. That holds only because remove() copies
        // the list before removing from it.
        ret.d_roomLevelData.putAll(d_roomLevelData);
        ret.d_levelPriority = d_levelPriority;
        ret.d_dischargeRoom = d_dischargeRoom;
        
        return ret;
    }
    
    @Override
    public Object clone()
    {
        Elevator ret = (Elevator)super.clone();
        
        // Level data, priority and discharge room all point at this elevator's room instances, so
        // the clone starts without them. They are rebuilt as rooms are added to it.
        ret.d_roomLevelData = new LinkedIdentityHashMap();
        ret.d_levelPriority = Collections.emptyList();
        ret.d_dischargeRoom = null;
        
        // Going through the setter gives the clone its own UnitDouble rather than this one's
        // instance.
        ret.setNominalLoad(d_nominalLoad);
        
        return ret;
    }

    @Override
    public void restoreFrom(Object restoreObj)
    {
        if(!(restoreObj instanceof Elevator))
            return;
        
        Elevator data = (Elevator)restoreObj;
        
        // Pausing batches the change events from the setters below into the single changedEvt at
        // the end.
        pauseUpdates();
        super.restoreFrom(restoreObj);
        
        // This runs after super.restoreFrom because setDischargeRoom only accepts current members.
        // If the saved room is not a member after the restore, the current discharge room stays.
        setDischargeRoom(data.d_dischargeRoom);
        setDoorDelays(data.d_openDelay, data.d_closeDelay);
        d_levelPriority = data.d_levelPriority;
        d_roomLevelData.clear();
        d_roomLevelData.putAll(data.d_roomLevelData);
        
        setNominalLoad(data.d_nominalLoad);
        
        changedEvt();
        resumeUpdates();
    }

    //
    // Serialization
    //
    
    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // Each member's topology follows the default fields in getDeepMembers order. readObject
        // must read them back in that same order, after the same defaultReadObject call.
        out.defaultWriteObject();
        
        Collection<IEgressObj> topologies = getDeepMembers(IEgressObj.class);
        
        for(IEgressObj obj : topologies)
            obj.writeTopology(out);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        
        // A map read from the stream may not be a LinkedIdentityHashMap. It is rewrapped so room
        // lookups behave as in the rest of the class.
        if(!(d_roomLevelData instanceof LinkedIdentityHashMap))
            d_roomLevelData = new LinkedIdentityHashMap(d_roomLevelData);
        
        Collection<IEgressObj> topologies = getDeepMembers(IEgressObj.class);
        
        for(IEgressObj obj : topologies)
            obj.readTopology(in);        
    }    
             
    @Override
    public void add(ICompElement element)
    {
        // Anything other than an ElevatorRoom is silently ignored.
        if(!(element instanceof ElevatorRoom))
            return;
        
        ElevatorRoom room = (ElevatorRoom)element;
        
        pauseUpdates();
        super.add(element);
        
        // The default data is computed before the discharge room is set. The first room therefore
        // gets zero travel times, and later rooms are timed against it.
        if(!d_roomLevelData.containsKey(element))
            setLevelData(room, getDefaultLevelData(room));
        
        // Only the first room added becomes the discharge room. Later adds keep the existing
        // choice.
        if(d_dischargeRoom == null)
            setDischargeRoom((ElevatorRoom)element);
        
        resumeUpdates();
    }

    @Override
    public boolean remove(ICompElement element)
    {
        pauseUpdates();
        
        boolean removed = super.remove(element);
        
        if(removed)
        {
            // Set a new discharge level if that level was removed.
            if(element == d_dischargeRoom)
            {
                // The new discharge room is the first member in iteration order. setDischargeRoom
                // only accepts members, so an empty elevator clears the field directly.
                if(!isEmpty())
                    setDischargeRoom((ElevatorRoom)getMembers().iterator().next());
                else
                    d_dischargeRoom = null;
            }
            
            // Remove this level from the hashmap.
            d_roomLevelData.remove(element);
            
            // Same thing with level priority list.
            if(d_levelPriority.contains(element))
            {
                // Copying first is required: the field may hold the shared immutable empty list,
                // or a list also held by a restore snapshot or a caller.
                d_levelPriority = new ArrayList<ElevatorRoom>(d_levelPriority);
                d_levelPriority.remove(element);   // no worries as list type can never be immutable
            }
        }
        
        resumeUpdates();
        
        return removed;
    }
    
    
    @Override
    public void clear()
    {
    	// Room-specific state is cleared before the members, so nothing refers to rooms that are
    	// gone.
    	d_roomLevelData.clear();
    	d_dischargeRoom = null;
    	d_levelPriority = Collections.emptyList();
    	
    	super.clear();
    }
    
    //
    // Public Elevator methods
    //

    /**
     * Gets the discharge room of this elevator - defaults to the first added room.
     * 
     * @return the discharge room of this elevator.
     */
    public ElevatorRoom getDischargeRoom()
    {
        return d_dischargeRoom;
    }
    
    /**
     * Sets the discharge room. If the room is not part of the elevator,
     * does nothing and returns false.
     * 
     * @param room the discharge level to set.
     * @return true if the discharge level was set.
     */
    public boolean setDischargeRoom(ElevatorRoom room)
    {
        if(!contains(room))
            return false;
        
        d_dischargeRoom = room;
        
        changedEvt();
        
        return true;
    }
    
    /**
     * Sets the discharge floor of this elevator. 
     * @param floor the floor to set.
     * @return true if the discharge level was set.
     */
    public boolean setDischargeFloor(Floor floor)
    {
        ElevatorRoom egressLevel = getFloorLevelMap().get(floor);
        
        if(egressLevel == null)
            return false;
        
        return setDischargeRoom(egressLevel);
    }
    
    /**
     * Gets the discharge floor of this elevator - defaults to the first added room.
     * 
     * @return the discharge floor of this elevator.
     */
    public Floor getDischargeFloor()
    {
        if(getDomain() == null)
            return null;
        
        return ElevatorUtil.getFloor((MerlinData)getDomain(), getDischargeRoom());
    }
    
    
    /**
     * Returns the floor/level map defining which floor each level sits on.
     * 
     * @return the floor/level map.
     */
    public Map<Floor, ElevatorRoom> getFloorLevelMap()
    {
        // Rooms with no floor are left out. If two rooms sit on one floor, the later room in
        // iteration order wins.
        Collection<ElevatorRoom> rooms = getDeepMembers(ElevatorRoom.class);
        Map<Floor, ElevatorRoom> ret = new LinkedIdentityHashMap();
        
        for(ElevatorRoom room : rooms)
        {
            Floor delegate = ElevatorUtil.getFloor((MerlinData)getDomain(), room);
            
            if(delegate != null)
                ret.put(delegate, room);
        }
        
        return ret;
    }
    
    
    /**
     * Sets the floor priority using the ordered list of floors.  Any rooms
     * which have no floors in this list will be disregarded.
     * 
     * @param floorPriority the list of floors to set as priority (in priority order).
     */
    public void setFloorPriority(List<Floor> floorPriority)
    {
        Map<Floor, ElevatorRoom> floorLevelMap = getFloorLevelMap();
        // Floors with no room on this elevator are skipped, and a floor listed twice adds its room
        // twice. trimToSize drops the capacity left by skipped floors, since this list is stored
        // as is.
        ArrayList<ElevatorRoom> levelPriority = new ArrayList<ElevatorRoom>(floorPriority.size());
        
        for(Floor floor : floorPriority)
        {
            ElevatorRoom room = floorLevelMap.get(floor);
            
            if(room != null)
                levelPriority.add(room);
        }
        
        levelPriority.trimToSize();
        setLevelPriority(levelPriority);
    }    
    
    /**
     * Gets the floor priority for this elevator. 
     * 
     * @return a list of floors in servicing priority order.
     */
    public List<Floor> getFloorPriority()
    {
        // Levels whose room no longer maps to a floor are dropped, so this can be shorter than the
        // level priority.
        List<Floor> ret = new ArrayList<Floor>(d_levelPriority.size());

        for(ElevatorRoom level : d_levelPriority)
        {
            Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), level);
            
            if(floor != null)
                ret.add(floor);
        }
        
        return ret;
    }
    
    /**
     * Gets the servable floors of this elevator.
     * 
     * @return the servable floors of this elevator.
     */
    public Collection<Floor> getServableFloors()
    {
        // This is the key set of a freshly built map, so changing it does not affect the elevator.
        return getFloorLevelMap().keySet();
    }
    
    /**
     * Gets the level priority of the elevator. Floor rankings can be altered
     * via the setFloorPriority method.  
     * 
     * @return an immutable list of levels in servicing priority order.
     */
    public List<ElevatorRoom> getLevelPriority()
    {
        return Collections.unmodifiableList(d_levelPriority);
    }
    
    /**
     * Sets the level priority for this elevator.  Floor rankings can also be
     * altered via setFloorPriority. 
     * @param levelPriority the ordered list of levels to use as priority for this elevator.
     */
    public void setLevelPriority(List<ElevatorRoom> levelPriority)
    {
        // An empty list is swapped for the shared immutable empty list. A non-empty list is stored
        // as given, without a copy, so later changes by the caller show through.
        d_levelPriority = levelPriority.isEmpty() ? Collections.<ElevatorRoom>emptyList() : levelPriority;
        
        changedEvt();
    }

    /**
     * Sets the occ-specific level data.  Floors for keys are simply ignored if no
     * room of this elevator sits on them.
     * 
     * @param data the data to set on this elevator.
     */
    public void setLevelData(Map<Floor, LevelData> data)
    {
        // Pausing batches one change event per matched floor into a single update.
        pauseUpdates();
        
        Map<Floor, ElevatorRoom> roomMap = getFloorLevelMap();
        
        for(Map.Entry<Floor, LevelData> ent : data.entrySet())
        {
            ElevatorRoom delegate = roomMap.get(ent.getKey());
            
            if(delegate != null)
                setLevelData(delegate, ent.getValue());
        }
        
        resumeUpdates();
    }
    
    /**
     * Sets the door delays.
     * 
     * @param openDelay the opening delay.
     * @param closeDelay the closing delay.
     */
    public void setDoorDelays(UnitDouble openDelay, UnitDouble closeDelay)
    {
        d_openDelay = openDelay;
        d_closeDelay = closeDelay;
        
        changedEvt();
    }
    
    /**
     * @return the open delay.
     */
    public UnitDouble getOpenDelay()
    {
        return d_openDelay;
    }
    
    public UnitDouble getCloseDelay()
    {
        return d_closeDelay;
    }
    
    /**
     * Returns the nominal load as loadProp * 3.062 * area^-1.21, clamped to
     * be non-negative.
     * 
     * @param loadProp the load proportion.
     * @param area the area.
     * 
     * @return the nominal load for some load proportion and floor area.
     */
    public static double getNominalLoad(UnitDouble loadProp, double area)
    {
        // apr = 3.062 * area^-1.21. For area 1 that is 3.062, so a loadProp of 2 in SIUS.unit(4)
        // gives 6.124. Area 0 makes apr infinite.
        double apr = Math.max(0,3.062*Math.pow(area, -1.21)) ;
        double ret = Math.max(0, loadProp.getValue(SIUS.unit(4)) * apr);
        return ret;
    }
    
    /**
     * Not implemented; always returns 0.
     * 
     * @param meanLoad the mean load.
     * @param loadProp the load proportion.
     * 
     * @return 0.
     */
    public static double getSizeFactorFromLoad(UnitDouble meanLoad, double loadProp)
    {
        return 0;
    }
    
    /**
     * @return the nominal load, or null if none is set.
     */
    public UnitDouble getNominalLoad()
    {
        return d_nominalLoad;
    }
    
    public void setNominalLoad(UnitDouble units)
    {
        // The setter stores a new UnitDouble built from the value and unit, never the caller's
        // instance.
        d_nominalLoad = units == null ? null : new UnitDouble(units.getValueNoUnit(), units.getUnit());
        changedEvt();
    }      
    
    /**
     * Gets the default level data for an elevator room, assuming it's going to be included
     * in the elevator.
     * 
     * @param level the level to get default data for.
     * 
     * @return the default level data for this room.
     */
    public LevelData getDefaultLevelData(ElevatorRoom level)
    {
        // No discharge room means this is the first room added. add() then makes it the discharge
        // room, so zero travel time fits.
        if(d_dischargeRoom == null) return 
            new LevelData(
                    new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[0], SI.SECOND), 
                    new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[1], SI.SECOND), 
                    new UnitDouble(0.0, SI.SECOND),
                    new UnitDouble(0.0, SI.SECOND),
                    new UnitDouble(0.0, SI.SECOND)  // no delay
                  );

        else
        {
            // Travel height is the gap between the min Z of the discharge room and of this room.
            // The absolute value gives rooms above and below the same time. With min Z 0 and 7, z
            // is 7 both ways.
            double maxz = d_dischargeRoom.getBounds().getMinZ();
            double minz = level.getBounds().getMinZ();
            double z = Math.abs(minz-maxz);
            
            UnitDouble elevTimes = new UnitDouble(ITimingModel.DEF_MODEL.getTime(z), SI.SECOND);
            
            return new LevelData(
            		new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[0], SI.SECOND), 
            		new UnitDouble(ITimingModel.DEF_MODEL.getOpenCloseTimes()[1], SI.SECOND),
                    elevTimes,
                    elevTimes,
                    new UnitDouble(0.0, SI.SECOND)  // no delay
            );
        }
    }
    
    /**
     * Sets the occ-specific level data.  ElevatorRooms are ignored if the room is not
     * owned by this elevator.
     * 
     * @param room the room to alter state for.
     * @param data the data to set for this room.
     */
    public void setLevelData(ElevatorRoom room, LevelData data)
    {
        if(!contains(room))
            return;
        
        // Passing null data removes the room's entry instead of storing null.
        if(data != null)
            d_roomLevelData.put(room, data);
        else
            d_roomLevelData.remove(room);
        
        changedEvt();
    }
    
    /**
     * Gets the level data.
     * 
     * @param room the room to get data for.
     * 
     * @return the level data for the provided room, or null if that room isn't part of this elevator.
     */
    public LevelData getLevelData(ElevatorRoom room)
    {
        return d_roomLevelData.get(room);
    }
    
    /**
     * Gets the room level data.
     * 
     * @return the room level data.
     */
    public Map<Floor, LevelData> getLevelData()
    {
        // Rooms with no floor are dropped. Two rooms on one floor keep the data of the later one.
        Map<Floor, LevelData> ret = new LinkedIdentityHashMap(d_roomLevelData.size());
        
        for(Map.Entry<ElevatorRoom, LevelData> ent : d_roomLevelData.entrySet())
        {
            Floor floor = ElevatorUtil.getFloor((MerlinData)getDomain(), ent.getKey());
            
            if(floor != null)
                ret.put(floor, ent.getValue());
        }
        
        return ret;
    }
    
    //
    // IProperty implementation
    //

    public Set<Object> getPropTypes(int flags)
    {
        // Flag 1 selects only this class's and GeomComposite's properties. Otherwise ENABLED is
        // included as well.
        if(MerlinUtil.test(flags, 1))
            return LOCAL_PROPS;
        else return ALL_PROPS;
    }

    public Object getProperty(Object propType)
    {
        // Property keys are compared by identity, so callers must pass these constants, not equal
        // strings. PROP_SERVABLE_FLOORS has no setter branch and falls through to super.
        if(propType == PROP_DISCHARGE_ROOM)
            return getDischargeRoom();
        else if(propType == PROP_DISCHARGE_FLOOR)
            return getDischargeFloor();
        else if(propType == PROP_OPEN_DELAY)
            return getOpenDelay();
        else if(propType == PROP_CLOSE_DELAY)
            return getCloseDelay();
        else if(propType == PROP_SERVABLE_FLOORS)
            return getServableFloors();
        else if(propType == PROP_FLOOR_PRIORITY)
            return getFloorPriority();
        else if(propType == PROP_LEVEL_DATA)
            return getLevelData();
        else if(propType == PROP_NOMINAL_LOAD)
            return getNominalLoad();
        
        else return super.getProperty(propType);
    }

    @SuppressWarnings("unchecked")
    public <T> void setProperty(Object propType, T value)
    {
        if(propType == PROP_DISCHARGE_ROOM)
            setDischargeRoom((ElevatorRoom)value);
        else if(propType == PROP_DISCHARGE_FLOOR)
            setDischargeFloor((Floor)value);
        else if(propType == PROP_OPEN_DELAY)
            setDoorDelays((UnitDouble)value, d_closeDelay);
        else if(propType == PROP_CLOSE_DELAY)
            setDoorDelays(d_openDelay, (UnitDouble)value);
        else if(propType == PROP_FLOOR_PRIORITY)
            setFloorPriority((List<Floor>)value);
        else if(propType == PROP_LEVEL_DATA)
            setLevelData((Map<Floor, LevelData>)value);
        else if(propType == PROP_NOMINAL_LOAD)
            setNominalLoad((UnitDouble)value);
        else super.setProperty(propType, value);
    }        
    
    //
    // IMerlinGeomSrc implementation
    //
    
    @Override
    public IGeom getGeom()
    {
        List<IFace> ret = new ArrayList();
        // Rooms are sorted by min Z. Each room's walls are extruded along the vector to the next
        // room's min corner, so they span the gap between levels, including any sideways offset.
        List<ElevatorRoom> roomPriority = new ArrayList<ElevatorRoom>(getMembers(ElevatorRoom.class));
        
        // Sort lowest->highest.
        Collections.sort(roomPriority, new Comparator<ElevatorRoom>()
            {
                public int compare(ElevatorRoom arg0, ElevatorRoom arg1)
                {
                    return Double.compare(arg0.getBounds().getMinZ(), arg1.getBounds().getMinZ());
                }
            });
        
        // The loop runs size-1 times, so with a single room only the top-room step below adds
        // walls.
        for(int i=0; i<roomPriority.size()-1; i++)
        {
            ElevatorRoom startz = roomPriority.get(i);
            ElevatorRoom endz = roomPriority.get(i+1);
            
            Vector3d direction = Util3D.vector(startz.getBounds().getMin(), endz.getBounds().getMin());
            
            getWalls(startz, direction, ret);
        }
        
        if(roomPriority.isEmpty())
            return new GeomGroup(ret);
        
        // Figure out the offset for the last guy from the delegate floor's elev diff.
        Floor endFloor = ElevatorUtil.getFloor((MerlinData)getDomain(), roomPriority.get(roomPriority.size()-1));
        
        if(endFloor != null)
        {
            ElevatorRoom endRoom = roomPriority.get(roomPriority.size()-1);
            
            // The top room is extruded upward by the gap to the next floor in member order. If its
            // floor is last, the minimum auto floor distance is used instead. Floors at 0 and 3.5
            // give 3.5.
            List<Floor> floors = new ArrayList<Floor>(((MerlinData)getDomain()).floors.getMembers(Floor.class));
            int idx = floors.indexOf(endFloor);
            UnitDouble elevDiff;
            
            if(idx < floors.size()-1)
                elevDiff = floors.get(idx+1).getWorkingZ().sub(endFloor.getWorkingZ());
            else
                elevDiff = ((MerlinData)getDomain()).floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
            
            getWalls(endRoom, new Vector3d(0, 0, elevDiff.getValue(Geometry.LENGTH_UNIT)), ret);
        }
        
        return new GeomGroup(ret);
    }
    
    private static void getWalls(ElevatorRoom level, Vector3d delta, List<IFace> wallProps)
    {
        for(Edge edge : (Collection<Edge>)(Collection)level.getModel().getEdges())
        {
            // Only edges in group 1 produce walls. Each uses its first two curve points as the
            // bottom of a quad, and the quad's points go bottom to top around it.
            if(edge.partOfGroup(1))
            {
                Point3d pp = edge.curve.get(0);
                Point3d mp = edge.curve.get(1);
                
                // Duplicate them in Z.
                Point3d mp2 = Util3D.add(mp, delta);
                Point3d pp2 = Util3D.add(pp, delta);
                
                wallProps.add(new Quad(pp, mp, mp2, pp2));
            }
        }
    }
    
    /**
     * Geometry is derived from the rooms, so any geometry set here is ignored.
     */
    @Override
    public void setGeom(IGeom geom)
    {
        // Cannot be edited.
    }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops)
    {
        IGeom extGeom = getGeom();

        // An alpha of 0.1 draws the shaft nearly transparent over the rooms.
        IPrimProps.Face matProps = new IPrimProps.Face(new Color(.7f, .5f, .5f, .1f), null, 0);
        
        return new DisplayGeom(extGeom, matProps);
    }
    
    //
    // Picking
    //
    
    @Override
    public void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull)
    {
        // Don't pick
    }
    
    @Override
    public void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d origin, Point3d dir0, Vector3d dir, ITest<AABox> box)
    {
        // Don't pick
    }
    
    //
    // LevelData
    //
    
    public static class LevelData implements Serializable
    {
        static final long serialVersionUID = 525324190123487L;
        
        public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble pickupTime, UnitDouble dischargeTime, UnitDouble delay)
        {
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.pickupTime = pickupTime;
            this.dischargeTime = dischargeTime;
            this.delay = delay;
        }
        
        public final UnitDouble openTime, closeTime;
        public final UnitDouble pickupTime;
        public final UnitDouble dischargeTime;
        public final UnitDouble delay;
        
        private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
        {
            // Streams saved before open and close times were stored carry null here. Both get 3.5
            // s, and that 7 s is taken off the pickup and discharge times, floored at zero. A
            // pickup of 10 s becomes 3 s, and one of 5 s becomes 0 s. Only openTime is checked, so
            // closeTime is overwritten whatever it held.
            in.defaultReadObject();
            
            try
            {
                // Fix 'open/close' times if they're null
                if(openTime == null)
                {
                	theUtil.assignFinalField(this, "openTime", new UnitDouble(3.5, SI.SECOND));
                	theUtil.assignFinalField(this, "closeTime", new UnitDouble(3.5, SI.SECOND));
                	
                    UnitDouble cTime = this.openTime.add(this.closeTime);
                    UnitDouble newPTime = cTime.compareTo(this.pickupTime) <= 0 ? this.pickupTime.sub(cTime) : new UnitDouble(0.0, SI.SECOND);
                    UnitDouble newDTime = cTime.compareTo(this.dischargeTime) <= 0 ? this.dischargeTime.sub(cTime) : new UnitDouble(0.0, SI.SECOND);
                    
                    // fix timings
                    theUtil.assignFinalField(this, "pickupTime", newPTime);
                    theUtil.assignFinalField(this, "dischargeTime", newDTime);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        
        @Override
        public int hashCode()
        {
            // All five fields must be non-null here and in equals. The sum is consistent with
            // equals, because equal objects have equal field hashes.
            return -202497206 + openTime.hashCode() + closeTime.hashCode() + pickupTime.hashCode() + dischargeTime.hashCode() + delay.hashCode();
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if(obj == this)
                return true;
            
            else if(!(obj instanceof LevelData))
                return false;
            
            LevelData data = (LevelData)obj;
            return openTime.equals(data.openTime) && closeTime.equals(data.closeTime) && pickupTime.equals(data.pickupTime) && dischargeTime.equals(data.dischargeTime) && delay.equals(data.delay);
        }
    }    
    
    //
    // CompFilter
    //

    private static class CompFilter implements Predicate<ICompElement>
    {
        public static final CompFilter INSTANCE = new CompFilter();
        
        public boolean test(ICompElement element)
        {
            if(!(element instanceof ElevatorRoom))
                return false;

            ElevatorRoom room = (ElevatorRoom)element;
            MerlinData data = (MerlinData)room.getDomain();
            
            // Only top-level rooms are members: a room with a parent in the hierarchy is rejected.
            // A room with no domain yet is accepted.
            return data == null || data.hierarchy.getParent(room) == null;
        }
    }    
}
