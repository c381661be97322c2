package merlin.actions;

import java.util.Collection;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Makes visible any selected objects.  No-op for any objects that are not hidden.
 * 
 * 
 *
 */
public class Show extends AVisibilityAction
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		show(app, data, data.selection.getSelected(Object.class));
	}
	
	/** Shows the given objects of 'data'.
	 * 
	 * @param app that owns data.
	 * @param data that is updated with changes (write access).
	 * @param show_if objects to be shown.
	 */
	public static void show(MerlinApp app, MerlinData data, Collection<?> show_if)
	{
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Show"));
			
			Visibility.setVisibility(data, show_if, Collections.EMPTY_SET, true);
			
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}

	// / Class data //////////////////////////////////////////////////////

	/** Hook for the "Show" action.
	 * 
	 */
	public static final UIHook UI_HOOK = new UIHook(new Show(), Intl.intl("Show"));
}
