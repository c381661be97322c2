/*
 * Stops a running camera tour preview. It observes model events and recomputes its enabled state
 * only when the animation state changes or a model is loaded or reset, using the same isStarted
 * check as the start action. stopTour halts the view's animation inside data.ui, then fires an
 * animation-changed event under the write lock so observers refresh.
 */
package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.ModelView;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/** Action to stop the camera tour preview. Enabled only while a preview is running.
 *
 */
public class StopCameraTourPreview extends AMerlinOp implements IEventObserver
{
	/**
	 * Default constructor.
	 * 
	 */
	public StopCameraTourPreview()
	{
		MerlinData data = MerlinApp.getApp().getData();
		data.getEvents().addObserver(this);
		update(null);
	}
	
	// / IEventObserver  /////////////////////////////////////////////////////////////////////////
	
	@Override
	public void update(Events events)
	{
		// Null events come from the constructor and force the initial check.
		if (events != null && !events.getEvents(MerlinData.class).hasChangedObjs(ModelView.EVT_ANIMATION, MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED))
			return;
		setEnabled(StartCameraTourPreview.isStarted(MerlinApp.getApp()));
	}
	
	// / AMerlinOp implementation /////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		stopTour(app, data);
	}
	
	public static void stopTour(MerlinApp app, MerlinData data)
	{
		// Stop the running animation.
		data.ui(() ->
		{
			app.getModelView().stopAnimation();
		});
		
		data.beginWrite();
		// The event lets StartCameraTourPreview re-enable itself if a single camera tour is still
		// selected.
		data.getEvents().changed(data, ModelView.EVT_ANIMATION);
		data.endWrite();
	}
	
	public static final UIHook UI_HOOK = new UIHook(new StopCameraTourPreview(), Intl.intl("Stop Camera Tour Preview,-,Stops previewing the camera tour"), 0);
}
