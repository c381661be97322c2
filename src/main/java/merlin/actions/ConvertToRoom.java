package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.util.LinkedIdentityHashSet;

// Convert an occupiable to a room, which may have connectors.
public class ConvertToRoom
{
	public static class ConvertedRoom
	{
		public final IEgressOccupiable source;
		public final EgressRoom room;
		// Subset of connectors associated with the source, which are
		// exits or lead to an occupiable outside the excluded set.
		public final List<IEgressConnector> doors;

		public ConvertedRoom(IEgressOccupiable source, EgressRoom room, List<IEgressConnector> doors)
		{
			this.source = source;
			this.room = room;
			this.doors = doors;
		}
	}

	// Convert an occupiable to a room.  If occupiable is already a room, the same instance
	// is returned in ConvertedRoom.room (or a clone of occupiable if doClone is true).
	// The returned ConvertedRoom.doors List contains the connectors attached to occupiable
	// which are exits or connect to at least one occupiable not in excludedOccs.
	// Returns null if the occupiable has no faces.
	// Undo is not inserted.
	@SneakyThrows
	public static ConvertedRoom convertToRoom(IEgressOccupiable occupiable,
		boolean doClone, Set<? extends IEgressOccupiable> excludedOccs)
	{
		if(occupiable instanceof EgressRoom)
		{
			EgressRoom room = (doClone) ? (EgressRoom)occupiable.clone() : (EgressRoom)occupiable;
			return new ConvertedRoom(occupiable, room, Collections.<IEgressConnector>emptyList());
		}

		Model model = getModel(occupiable);
		if((model == null) || model.getFaces().isEmpty())
			return null;

		EgressRoom room = new EgressRoom(occupiable.getName(), model);
		room.setColor(occupiable.getColor());
		room.setOpacity(occupiable.getOpacity());
		room.setVisible(occupiable.isVisible());

		List<IEgressConnector> doors = new ArrayList<IEgressConnector>();
		Set<IEgressConnector> connectors = new LinkedIdentityHashSet<IEgressConnector>(2);
		occupiable.getConnectors(connectors);
		for(IEgressConnector connector : connectors)
		{
			if(includeDoor(connector, excludedOccs))
				doors.add(connector);
		}

		return new ConvertedRoom(occupiable, room, doors);
	}

	// Clone the occupiable's Model, and flag all outer perimeter edges
	// with Edge group 1.
	private static Model getModel(IEgressOccupiable occupiable)
	{
		Model model = (Model)occupiable.getModel().clone();
		final int[] BOUNDARY_GROUPS = new int[]{ 1 };
		for(Face f : model.getFaces())
		{
			for(FaceLoop loop : f.edgeLoops)
			{
				for(EdgeUse eu : loop.edges)
				{
					if((!eu.edge.partOfGroup(1)) && (eu.edge.faces.size() == 1)
							&& (!f.getInternalEdges().contains(eu.edge)))
						eu.edge.groups = BOUNDARY_GROUPS;
				}
			}
		}
		return model;
	}

	private static boolean includeDoor(IEgressConnector door, Set<? extends IEgressOccupiable> excludedOccs)
	{
		if(door.isExit())
			return true;
		for(IEgressOccupiable adjOcc : door.getConnectedComps())
		{
			if(!excludedOccs.contains(adjOcc))
				return true;
		}
		return false;
	}
}
