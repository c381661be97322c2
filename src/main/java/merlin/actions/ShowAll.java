package merlin.actions;

import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

/** Makes visible all objects in the model.
 * 
 * 
 *
 */
public class ShowAll extends AVisibilityAction
{
	/**
	 * Default constructor.
	 * 
	 */
	public ShowAll()
	{
		super(true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		data.beginWrite();
		try
		{
			Undo.begin(Intl.intl("Show All"));
			
			Visibility.setVisibility(data, data.getChildren(), Collections.EMPTY_SET, true);
			
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}
	
	// / Class data //////////////////////////////////////////////////////

	/** Hook for the "Show All" action.
	 * 
	 */
	public static final UIHook UI_HOOK = new UIHook(new ShowAll(), Intl.intl("Show All"));
}
