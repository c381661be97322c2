package merlin.actions;

import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Action for showing a 3D View in the 3D Viewport. 
 *
 */
public class ShowView extends AMerlinOp implements IEventObserver
{
	/**
	 * Default constructor.
	 * 
	 */
	public ShowView()
	{
		SelectionObserver.add(this, IViewObj.class);
		// This sets the initial enabled state before any selection event arrives; update ignores
		// its argument.
		update(null);
	}
	
// / IEventObserver /////////////////////////////////////////////////////////////

	@Override
	public void update(Events events)
	{
		setEnabled(getEnabled());
	}
	
	// / Helpers ///////////////////////////////////////////////////////////

	/** Based on current selection, determines whether the action is enabled.
	 * Enabled when we have exactly one view objects selected (doesn't matter
	 * whether kids are selected).
	 */
	private boolean getEnabled()
	{
		MerlinApp app = MerlinApp.getApp();
		MerlinData data = app.getData();
		// Any selected object that is not a view disables the action.
		if (!data.selection.isExclusive(IViewObj.class))
			return false;
		return data.selection.getSelected(IViewObj.class).size() == 1;
	}
	
	// / IAction ///////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// The read is held while the selection and camera state are read.
		data.beginRead();
		try
		{
			Set<IViewObj> selected = data.selection.getSelected(IViewObj.class);
			// The selection may have changed since the enabled check, so an empty set returns
			// early; the finally block still ends the read.
			if (selected.isEmpty())
				return;
			// With several views selected, this uses whichever one the set's iterator yields
			// first.
			IViewObj view = selected.iterator().next();
			showIn3DView(data, view);
		}
		finally
		{
			data.endRead();
		}
	}
	
	// / Actions /////////////////////////////////////////////////////////////////////////
	
	public static void showIn3DView(MerlinData data, IViewObj view)
	{
		MerlinApp app = MerlinApp.getApp();
		app.getModelView().applyCamera(view.getCameraState());
	}
	
	// / Constants /////////////////////////////////////////////////////////////////////////
	
	/** Set up context menu hook.
	 * 
	 */
	public static final UIHook CONTEXT_HOOK = new UIHook(new ShowView(), Intl.intl("Show in 3D View,-,Shows the 3D view from the view's perspective."), UIHook.EVENT_OP);
}
