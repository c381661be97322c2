/*
 * Adds egress components to the model under a group chosen for each one, recording an undo entry
 * before each add, then selects the whole collection.
 */
package merlin.builders;

import java.util.Arrays;
import java.util.Collection;

import merlin.actions.FloorSortActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressComp;

public class NewCompUtil
{
	static public void addEgressComp( final MerlinData data, IEgressComp... comps )
	{
		addEgressComps( data, Arrays.asList( comps ) );
	}

	static public void addEgressComps( final MerlinData d_data, Collection<? extends IEgressComp> objs )
	{
		for ( IEgressComp obj : objs )
		{
			Composite parent = FloorSortActions.chooseGroup( d_data, obj );
			// Checked only when assertions are enabled; otherwise a null parent fails at the add
			// call.
			assert null != parent;

			Undo.insertUndoEntry_delete( d_data, parent, obj );
			parent.add( obj );
		}
		// Runs once after the loop, so the selection covers every added component.
		d_data.selection.set( objs );
	}

}
