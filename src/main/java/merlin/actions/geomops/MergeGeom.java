/*
 * Merges rooms by first converting each selected occupiable to a room. The rooms are then grouped
 * greedily: each remaining room becomes a base that absorbs whatever room.add accepts. Each group
 * of two or more becomes one new room that takes its display properties from its largest source.
 * The group's sources are reported as old objects, and its doors are added to the new components.
 */
package merlin.actions.geomops;

import static merlin.actions.ConvertToRoom.convertToRoom;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import merlin.Intl;
import merlin.actions.ConvertToRoom.ConvertedRoom;
import merlin.actions.UIHook;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.util.LinkedIdentityHashSet;

public class MergeGeom extends ANewGeomBoolOp {
	public static final UIHook UI_HOOK = new UIHook(new MergeGeom(), Intl.intl("&Merge,M,Merge Selected Rooms,Merge the selected, touching rooms into one."));

	public MergeGeom() {
		super();
	}

	@Override
	protected String getOpName() {
		return Intl.intl("Merge");
	}

	@Override
	protected boolean performOp(Set<? extends IEgressOccupiable> selected, Collection<IEgressComp> newComps, Collection<IEgressOccupiable> oldObjs) {
		Set<ConvertedRoom> rooms = new LinkedIdentityHashSet<ConvertedRoom>();
		for(IEgressOccupiable gi : selected) {
			// Objects that cannot be converted give null and are left out.
			ConvertedRoom room = convertToRoom(gi, true, selected);
			if(room != null)
				rooms.add(room);
		}
		// Fewer than two convertible rooms leaves nothing to merge.
		if(rooms.size() <= 1)
			return false;

		boolean merged = false;
		for(;;) {
			if(rooms.isEmpty())
				break;

			// pick a base
			ConvertedRoom room = rooms.iterator().next();
			// A room absorbed into an earlier base has already been removed from the set, so it
			// never becomes a base itself.
			rooms.remove(room);

			// now repeatedly try to merge others into it
			Set<ConvertedRoom> allMerged = new LinkedIdentityHashSet<ConvertedRoom>();
			allMerged.add(room);

			// Passes repeat while any merge succeeds, because the grown base may now reach a room
			// it skipped. For example, if only B touches base A and C touches only B, visiting C
			// before B merges C on the second pass.
			for(boolean repeat = true; repeat;) {
				repeat = false;

				Iterator<ConvertedRoom> iterator = rooms.iterator();
				while(iterator.hasNext()) {
					ConvertedRoom nextRoom = iterator.next();
					// A base that disallows modification absorbs nothing.
					if(room.room.getModificationsAllowed() && room.room.add(nextRoom.room)) {
						repeat = true;
						iterator.remove();
						allMerged.add(nextRoom);
					}
				}
			}

			// did we merge any others in?
			if(allMerged.size() > 1) {
				merged = true;
				applyProps(room.room, allMerged);
				newComps.add(room.room);

				for(ConvertedRoom r : allMerged) {
					oldObjs.add(r.source);
					newComps.addAll(r.doors);
				}
			}

		}

		return merged;
	}

	private static void applyProps(IEgressOccupiable dest, Collection<ConvertedRoom> sources) {
		IEgressOccupiable source = getBaseGeom(sources);
		dest.setName(source.getName());
		dest.setColor(source.getColor());
		dest.setOpacity(source.getOpacity());
		dest.setVisible(source.isVisible());
	}

	private static IEgressOccupiable getBaseGeom(Collection<ConvertedRoom> sources) {
		// try to find the largest room
		IEgressOccupiable best = null;
		// Starting below every real area lets any EgressRoom, even one with zero area, win the
		// first comparison.
		double bestArea = -Double.MAX_VALUE;
		for(ConvertedRoom r : sources) {
			IEgressOccupiable egroom = r.source;
			if(!(egroom instanceof EgressRoom))
				continue;
			double area = ((EgressRoom)egroom).getArea().getValue(Geometry.AREA_UNIT);
			if(area > bestArea) {
				bestArea = area;
				best = egroom;
			}
		}
		if(best != null)
			return best;

		// None found so just return the first object
		return sources.iterator().next().source;
	}
}
