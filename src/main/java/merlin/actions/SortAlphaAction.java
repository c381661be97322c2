/*
 * Reorders the members of each selected composite so that nested composites come first and each
 * group is ordered by name. The constructor subscribes to composite selection changes and calls
 * update once, so the enabled state matches the selection from creation. run holds the write lock
 * and one undo group. For each selected composite it builds a reorder operation from the before
 * and after member lists, performs it against the selection and inserts it into that group.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Action that sorts selected composites alphabetically.
 * 
 *
 */
public class SortAlphaAction extends AMerlinOp implements IEventObserver
{
	/** Constructor.  
	 * Registers for selection events.
	 */
	public SortAlphaAction()
	{
		SelectionObserver.add(this, Composite.class);
		update(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		MerlinSelectionModel selection = data.selection;
		assert(!selection.isEmpty());

		// Sort each composite in the selection.
		Set<Composite> groups = selection.getSelected(Composite.class);
		data.beginWrite();
		try
		{
			// Perform each group.
			Undo.begin(Intl.intl("Sort Groups"));
			for (Composite group : groups)
			{
				// Copied so the before order stays fixed for undo, independent of later changes to
				// the group.
				List<ICompElement> orderBefore = new ArrayList<>(group.getMembers());
				List<ICompElement> orderAfter = sort(orderBefore);
				Undo.UndoOp op = new ReorderGroupOp(group, orderBefore, orderAfter).perform(selection);
				Undo.insertEntry(data, op);
			}
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}
	
	// / Helpers //////////////////////////////////////////////////////////////////////////////
	
	private static List<ICompElement> sort(Collection<? extends ICompElement> elems)
	{
		// Push through the sort method.
		List<ICompElement> list = new ArrayList<>(elems);
		// Collections.sort is stable, so members with equal names keep their current relative
		// order; e.g. [room B, group A, room A] becomes [group A, room A, room B].
		Collections.sort(list, new Comparator<ICompElement>()
		{
			@Override public int compare(ICompElement arg0, ICompElement arg1)
			{
				// All composites come before.
				if (arg0 instanceof Composite && !(arg1 instanceof Composite))
					return -1;
				else if (!(arg0 instanceof Composite) && arg1 instanceof Composite)
					return 1;
				
				// Alpha sort.
				int n = arg0.getName().compareTo(arg1.getName());
				// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
				return n;
			}
		});
		return list;
	}

	// / IEventObserver //////////////////////////////////////////////////////////////

	@Override
	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		// Enabled only when at least one Composite is selected, which keeps the non-empty
		// assertion in run satisfied.
		setEnabled(!data.selection.isEmpty(Composite.class));
	}
	
	// / Class Data ///////////////////////////////////////////////////////////////////////////////
	
	/** Hook.
	 * 
	 */
	public static final UIHook UI_HOOK = new UIHook(new SortAlphaAction(), Intl.intl("&Sort Alphabetically"));
}
