package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class FloorSortActions
{

    public static Collection<IEgressComp> getSortableObjs(final MerlinData data,
            final Collection<? extends IMerlinObj> objs)
    {
        return MerlinUtil.flatten(objs, IEgressComp.class,
                new Predicate<IEgressComp>()
                {
                    public boolean test(IEgressComp obj)
                    {
                        // only sort components that already belong under the floor group
                        return data.hierarchy.isDescendent(data.floors, obj);
                    }
                });
    }

    /**
     * Triggers the contents of the listed components to be moved to the floor that they
     * best fit on geometrically. (if the automatic floor sorting option is on)
     */
    public static void updateComponentFloors(MerlinData data,
            Collection<? extends IEgressComp> comps)
    {
        if (!data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
            return;

        for (IEgressComp comp : comps)
            chooseFloor(data, comp);

        resortComponents(data, comps, data.floors.getMembers(Floor.class));
    }

    /**
     * Triggers the contents of the listed components to be moved to the floor that they best
     * fit on geometrically. The destination floor must be in the list provided.
     */
    public static void resortComponents(MerlinData data, Collection<? extends IEgressComp> comps,
            Collection<? extends Floor> floors)
    {
        if (comps.isEmpty() || floors.isEmpty())
            return;

        Set<Floor> floorSet = (floors instanceof Set<?>) ? (Set<Floor>) floors
                : new IdentityHashSet<>(floors);
        Collection<IEgressComp> users = new ArrayList<>(comps);

        // move users that were resorted onto new floors
        Map<Pair<Floor, Composite>, Composite> newGroups = new LinkedIdentityHashMap<>();
        for (IEgressComp user : users)
        {
            Floor floor = findFloor(data, user);
            if (floorSet.contains(floor) && getParentFloor(data, user) != floor)
            {
                // move users onto the working group under the new floor that they "best" fit to
                Composite moveToGroup = getMoveToGroup(data, floor, user, newGroups);
                ChangeGroupAction.move(data, Arrays.asList(user), moveToGroup,
                        moveToGroup.getChildren().size());
            }
        }

        // delete empty working geom groups
        Set<Composite> emptyGroups = new LinkedIdentityHashSet<>();
        for (Pair<Floor, Composite> key : newGroups.keySet())
        {
            if (key.v2.isEmpty())
                emptyGroups.add(key.v2);
        }
        Delete.deleteAll(data, emptyGroups);
    }

    private static Floor getParentFloor(MerlinData data, Object obj)
    {
        Object oldParent = data.hierarchy.getParent(obj);
        while (oldParent != null && !(oldParent instanceof Floor))
            oldParent = data.hierarchy.getParent(oldParent);
        return (Floor) oldParent;
    }

    private static Composite getMoveToGroup(MerlinData data, Floor floor, IMerlinObj obj,
            Map<Pair<Floor, Composite>, Composite> createdGroups)
    {
        // this method will mirror the hierarchy from under the model group up to the composite
        // containing the object (not including itself) into the floor

        Object[] path = data.hierarchy.getPath(obj);
        {
            Composite curDest = floor;
            int pIx = 0;
            boolean foundFloor = false;
            for (; pIx < path.length - 1; ++pIx)
            {
                Object obj2 = path[pIx];
                if (!foundFloor)
                {
                    foundFloor = obj2 instanceof Floor;
                }
                else
                {
                    // check for an existing group with this name we can reuse
                    Composite group = getNewGroup(data, floor, curDest, (Composite) obj2,
                            createdGroups);
                    assert group != null;
                    curDest = group;
                }
            }

            return curDest;
        }
    }

    private static Composite getNewGroup(MerlinData data, Floor floor, Composite curDest,
            Composite origParent, Map<Pair<Floor, Composite>, Composite> createdGroups)
    {
        Composite newParent = createdGroups.get(new Pair<>(floor, origParent));
        if (newParent == null)
        {
            // check for an existing group with this name we can reuse
            newParent = findGroup(curDest, origParent.getName());
            if (newParent == null)
            {
                newParent = new GeomComposite<>(origParent.getName());
                Undo.insertUndoEntry_delete(data, curDest, newParent);
                curDest.add(newParent);
            }
            createdGroups.put(new Pair<>(floor, origParent), newParent);
        }
        return newParent;
    }

    private static Composite findGroup(Composite group, String name)
    {
        for (Composite child : (Collection<Composite>) group.getMembers(Composite.class))
        {
            if (child.getName().equals(name))
                return child;
        }
        return null;
    }

    public static Composite chooseGroup(MerlinData data, IEgressComp obj)
    {
        Floor floor = chooseFloor(data, obj);
        if (floor == getParentFloor(data, obj))
            return (Composite) data.hierarchy.getParent(obj);
        else
            return floor.getWorkingGeomGroup();
    }

    public static Floor chooseFloor(MerlinData data, IEgressComp obj)
    {
        if (data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
        {
            AABox bounds = obj.getBounds();
            if (bounds.isValid())
                return chooseFloor(data,
                        new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
        }

        Floor parent = getParentFloor(data, obj);
        if (parent != null)
            return parent;

        return data.activeFloor();
    }

    /**
     * Choose best destination floor for an object at the given zLoc, and if necessary, create the
     * new floor.
     */
    public static Floor chooseFloor(MerlinData data, UnitDouble zLoc)
    {
        // first off, is the model allowed to make automatic changes to the floors?
        if (!data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
            return data.activeFloor();

        // find the surrounding floors
        // which floor does this object "belong" to?
        Floor[] nearFloors = data.floors.getSurroundingFloors(zLoc);
        UnitDouble fZ = calcFloorLoc(data, nearFloors, zLoc);

        if (isEmptyModel(data))
        {
            // select the existing floor and move it to the calculated floor location
            Undo.insertUndoEntry_propRestore(data, Arrays.asList(data.floors.getActive()),
                    Floor.WORKING_Z);
            data.floors.getActive().setWorkingZ(fZ);

            return data.floors.getActive();
        }
        else if (shouldCreateNewFloor(data, fZ, nearFloors))
            return NewFloor.createFloor(data, fZ, false, false);

        return findFloor(nearFloors);
    }

    private static boolean isEmptyModel(MerlinData data)
    {
        return data.floors.getDeepMembers(IMerlinObj.class).size() == 1
                && data.floors.getActive().getWorkingZ().equals(new UnitDouble(0.0, SI.METER));
    }

    private static boolean shouldCreateNewFloor(MerlinData data, UnitDouble fZ,
            Floor[] nearFloors)
    {
        if (data.floorSortOptions.get(FloorSort.AUTO_CREATE_FLOOR))
        {
            if (nearFloors[0] == null)
                return true;

            double minDist = data.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST)
                    .getValue(Geometry.LENGTH_UNIT);
            for (Floor near : nearFloors)
            {
                if (near != null)
                {
                    double dist = near.getWorkingZ().diff(fZ).getValue(Geometry.LENGTH_UNIT);
                    if (theUtil.lt(dist, minDist, 1.0e-6))
                        return false;
                }
            }
            return true;
        }
        return false;
    }

    private static UnitDouble calcFloorLoc(MerlinData data, Floor[] nearFloors, UnitDouble zLoc)
    {
        Floor floor = findFloor(nearFloors);
        double zLocV = zLoc.getValue(Geometry.LENGTH_UNIT);
        double fLocV = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
        double zDiffV = zLocV - fLocV;
        double minFloorDistV = data.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST)
                .getValue(Geometry.LENGTH_UNIT);

        double steps = zDiffV / minFloorDistV;
        double newLocV = fLocV + minFloorDistV * Math.ceil(steps);
        double locV;
        if (theUtil.eq(zLocV, newLocV, 1.0e-6))
        {
            locV = newLocV;
        }
        else
        {
            newLocV = fLocV + minFloorDistV * Math.floor(steps);
            locV = newLocV;
        }

        return new UnitDouble(locV, Geometry.LENGTH_UNIT);
    }

    public static Floor findFloor(MerlinData data, UnitDouble zLoc)
    {
        return findFloor(data.floors.getSurroundingFloors(zLoc));
    }

    private static Floor findFloor(Floor[] nearFloors)
    {
        // which floor does this object "belong" to?
        if (nearFloors[0] != null)
            return nearFloors[0];
        else
            return nearFloors[1];
    }

    public static Floor findFloor(MerlinData data, IEgressComp obj)
    {
        AABox bounds = obj.getBounds();
        if (!bounds.isValid())
            return data.activeFloor();

        return findFloor(data, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
    }

}
