/*
 * Contract for areas that agents can occupy, such as rooms, building on the egress component
 * contract. It gives area, occupancy and current occupants, and tells whether occupants are
 * allowed and whether a point is walkable. It also gives the waypoints tied to the component and
 * its geometric model, plus string property keys for area, occupant count, speed modifier and
 * occupancy changes.
 */
package merlin.data.egress.geom;

import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.units.UnitDouble;

public interface IEgressOccupiable extends IEgressComp
{
	/**
	 * Keys are strings built by the static helpers at the end of the interface.
	 */
	public static final Object 
		AREA = begin$AREA(),
		OCC_COUNT = begin$OCC_COUNT(),
		SPEED_MODIFIER = begin$SPEED_MODIFIER(),
		OCCUPANCY_CHANGED = begin$OCCUPANCY_CHANGED();
	
	public UnitDouble getArea();
	public Occupancy getOccupancy();
	public boolean isWalkable(Point3d point);
	
	public boolean getOccupantsAllowed();
	public Set<EgressAgent> getOccupants();
	public Set<GotoWaypoint> getWaypoints();
	
	public Model getModel();
	
	/**
	 * Narrows the inherited geometry getter so occupiable components return IGeom.
	 */
	@Override
	public IGeom getGeom();
	
	static Object begin$AREA() { return "IEgressOccupiable.AREA"; }
	static Object begin$OCC_COUNT() { return "IEgressOccupiable.OCC_COUNT"; }
	static Object begin$SPEED_MODIFIER() { return "IEgressOccupiable.SPEED_MODIFIER"; }
	static Object begin$OCCUPANCY_CHANGED() { return "IEgressOccupiable.OCCUPANCY_CHANGED"; }
}
