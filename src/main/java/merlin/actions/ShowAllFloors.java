/*
 * Marks every floor of the model visible in a single undoable step. It hands all floor members to
 * the shared visibility helper with an empty second list, all while holding the data write lock.
 */
package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;

/** Makes visible every floor in the model.
 * 
 * 
 * 
 */
public class ShowAllFloors extends AMerlinOp
{
	/**
	 * Default constructor.
	 * 
	 */
	public ShowAllFloors()
	{
	}

	// / AMerlinOp implementation /////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Show All Floors"));

			Visibility.setVisibility(data, data.floors.getMembers(Floor.class), Collections.EMPTY_LIST, true);

			Undo.end(data);
		}
		finally
		{
			// Released in finally so the write lock is freed even if the undo or visibility step
			// throws.
			data.endWrite();
		}
	}

	// / Class data ///////////////////////////////////////////////////////////

	public static final UIHook UI_HOOK = new UIHook(new ShowAllFloors(), Intl.intl("Show All Floors"));
}
