/*
 * Moves selected egress components into the floors they belong to. The candidates are the
 * deep-selected egress components, filtered by the floor-sort helper. The same candidate set
 * drives both the enabled state, recomputed on selection events, and the work done in run. run
 * holds the write lock and one undo group while it forces the auto-select floor option on for the
 * update and then puts back the earlier value.
 */
package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Sorts any selected component into its corresponding model floor.
 * 
 * 
 *
 */
public class SortByFloor extends AMerlinOp implements IEventObserver
{
	/**
	 * Default constructor.
	 * 
	 */
	public SortByFloor()
	{
		// Listens to both egress component and composite selection so either kind of change
		// refreshes the enabled state; the update call sets it correctly at construction.
		SelectionObserver.add(this, IEgressComp.class, Composite.class);
		update(null);
	}
	
	// / IEventObserver  /////////////////////////////////////////////////////////////////////////
	
	@Override
	public void update(Events events)
	{
		MerlinData data = MerlinApp.getApp().getData();
		Collection<IEgressComp> comps = getSortableObjs(data);
		setEnabled(!comps.isEmpty());
	}

	// / Helpers  /////////////////////////////////////////////////////////////////////////
	
	private static Collection<IEgressComp> getSortableObjs(MerlinData data)
	{
		Collection<IEgressComp> comps = data.selection.getDeepSelected(IEgressComp.class);
		return FloorSortActions.getSortableObjs(data, comps);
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
			// Recomputed under the write lock rather than reused from update, so it reflects the
			// selection at the moment the action runs.
			Collection<IEgressComp> comps = getSortableObjs(data);
			Undo.begin(Intl.intl("Sort by Floor"));

			// Sets/resets the auto-select option because this works much like a button.
			boolean autoSelectPrev = data.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR).booleanValue();
			data.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR, true);
			FloorSortActions.updateComponentFloors(data, comps);
			data.floorSortOptions.set(FloorSort.AUTO_SELECT_FLOOR, autoSelectPrev);

			Undo.end(data);
		}
		finally
		{
			// Lock release sits in finally so an exception during the floor update still frees it.
			data.endWrite();
		}
	}
	
	// / Class Data ///////////////////////////////////////////////////////////////////////////////
	
	/** Hook.
	 * 
	 */
	public static final UIHook UI_HOOK = new UIHook(new SortByFloor(), Intl.intl("&Sort into Floors,-,Sort egress components into appropriate floors."));
}
