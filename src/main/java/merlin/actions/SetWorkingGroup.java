package merlin.actions;

import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;

/**
 * Sets the given group, in floor.
 *
 */
public class SetWorkingGroup
{
	/**
	 * Sets the working geometry group in a floor. This can trigger an undo entry.
	 * 
	 * @param data in which changes are made (write access).
	 * @param floor in which we set the group.
	 * @param group being set as the working group in the floor.
	 */
	public static void setWorkingGroup(MerlinData data, Floor floor, GeomComposite group)
	{
		// Perform the change and record its reverse for undo.
		GeomComposite oldValue = floor.getWorkingGeomGroup();
		Undo.UndoOp op = new ChangeWorkingGroupOp(floor, oldValue, group).perform(data.selection);
		Undo.insertEntry(data, op);
	}
	
	/**
	 * Op that changes the working group for redo/undo purposes.
	 */
	private static class ChangeWorkingGroupOp implements Undo.UndoOp
	{
		public ChangeWorkingGroupOp(Floor floor, GeomComposite from, GeomComposite to)
		{
			this.floor = floor;
			this.oldGroup = from;
			this.newGroup = to;
		}
		
		@Override
		public Undo.UndoOp perform(MerlinSelectionModel selection)
		{
			// Set the working group to the new one.
			this.floor.setWorkingGeomGroup(this.newGroup);
			return new ChangeWorkingGroupOp(this.floor, this.newGroup, this.oldGroup);
		}
		
		private final Floor floor;
		private final GeomComposite oldGroup;
		private final GeomComposite newGroup;
	}
}
