package merlin.actions;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.Floor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Causes the active floor to be set to a selected floor.
 * 
 * 
 */
public class SetActiveFloor extends AMerlinOp implements IEventObserver
{
	/**
	 * Default constructor.
	 * 
	 */
	public SetActiveFloor()
	{
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	
	// / IEventObserver  /////////////////////////////////////////////////////////////////////////
	
	@Override
	public void update(Events events)
	{
		MerlinSelectionModel selection = MerlinApp.getApp().getData().selection;
		Set<Object> selected = selection.getSelected(Object.class);
		setEnabled(selected.size() == 1 && selected.iterator().next() instanceof Floor);
	}

	// / AMerlinOp implementation /////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.beginWrite();
		try
		{
			Collection<Floor> objs = data.selection.getSelected(Floor.class);
			if (objs.isEmpty())
				return;
			Floor floor = objs.iterator().next();
			setActiveFloor2(data, floor);
		}
		finally
		{
			data.endWrite();
		}
	}
	
	// / Actions /////////////////////////////////////////////////////////////////////////
	
	/** Deeply sets the given floor as the active floor.
	 * 
	 * @param comp component from which the operation is run.
	 * @param floor to be made active.
	 */
	public static void setActiveFloor(Component comp, final Floor floor)
	{
		UIHook.run(comp, "SetActiveFloor.setActiveFloor", new AMerlinOp()
		{
			@Override public void run(MerlinApp app, MerlinData data)
			{
				data.beginWrite();
				try
				{
					setActiveFloor2(data, floor);
				}
				finally
				{
					data.endWrite();
				}
			}
		}, 0);
	}
	
	/** Implementation for setActiveFloor().
	 * 
	 * @param floor to set in 'data'.
	 */
	public static void setActiveFloor2(MerlinData data, Floor floor)
	{
		Undo.begin(Intl.intl("Change Floor"));
		
		// Record previous state.
		Undo.insertUndoEntry_restore(data, data.floors);
		Undo.insertUndoEntry_restore(data, new LinkedIdentityHashSet<>(data.floors.getMembers(Floor.class)));
		
		// Set the new active floor.
		data.floors.setActive(floor);
		
		// Also deep-show that floor.
		Composite[] vises = { data.agents, data.floors };
		Visibility.setVisibility(data, Arrays.asList(new Floor[] { floor }), Arrays.asList(vises), true);

		Undo.end(data);
	}
	
	// / Class Data ///////////////////////////////////////////////////////////////////////////////

	/** Hook for the "Set as Active Floor" action.
	 * 
	 */
	public static final UIHook UI_HOOK = new UIHook(new SetActiveFloor(), Intl.intl("Set as Active Floor"));
}
