/*
 * Starts an animated preview of a selected camera tour in the model view. update enables the
 * action only when the selection is a single camera tour, as judged by isSingleExclusive, and no
 * tour preview is already running. startTour builds the animation session inside data.ui and
 * registers a stop operation with UIHook. It then fires an animation-changed event under the write
 * lock so that this action and the stop action re-evaluate their enabled state.
 */
package merlin.actions;

import java.util.Optional;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.CameraTour;
import merlin.mv.ModelView;
import merlin.mv.animate.animators.TimeAnimator;
import merlin.mv.animate.session.CameraTourViewport;
import merlin.mv.animate.session.MVAnimSession;

import org.jscience.physics.units.SI;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/** Action to start the camera tour preview when a tour is selected. Will be disabled automatically if the preview is already
 * started.
 *
 */
public class StartCameraTourPreview extends AMerlinOp implements IEventObserver
{
	/**
	 * Default constructor.
	 * 
	 */
	public StartCameraTourPreview()
	{
		MerlinData data = MerlinApp.getApp().getData();
		data.getEvents().addObserver(this);
		update(null);
	}
	
	// / IEventObserver  /////////////////////////////////////////////////////////////////////////
	
	@Override
	public void update(Events events)
	{
		if (events != null)
		{
			IEventRecord selEvents = events.getEvents(Object.class);
			// Recomputation is skipped unless the animation state changed, a model was loaded or
			// reset, the selection changed, or objects were added or removed; null events from the
			// constructor always recompute.
			if (!events.getEvents(MerlinData.class).hasChangedObjs(ModelView.EVT_ANIMATION, MerlinData.MODEL_LOADED, MerlinData.MODEL_RESET)
			 && !selEvents.containsChange(MerlinData.SELECTION_CHANGED)
			 && !selEvents.hasAddedObjs() && !selEvents.hasRemovedObjs())
				return;
		}
		MerlinApp app = MerlinApp.getApp();
		setEnabled(app.getData().selection.isSingleExclusive(CameraTour.class) && !isStarted(app));
	}
	
	public static boolean isStarted(MerlinApp app)
	{
		// True only when an animation session exists and its viewport is a CameraTourViewport;
		// with no session the result is false.
		return app.getModelView().getAnimation()
			.flatMap(session -> Optional.of(session.viewport instanceof CameraTourViewport))
			.orElse(false);
	}

	// / AMerlinOp implementation /////////////////////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run(MerlinApp app, MerlinData data)
	{
		// The read lock is held only while copying the selected set.
		data.beginRead();
		Set<CameraTour> selected = data.selection.getSelected(CameraTour.class);
		data.endRead();
		assert(!selected.isEmpty());
		// Still needed when assertions are disabled, since iterator().next() would throw on an
		// empty set.
		if (selected.isEmpty())
			return;
		
		CameraTour tour = selected.iterator().next();
		startTour(app, data, tour);
	}
	
	// / Statics /////////////////////////////////////////////////////////////////////////
	
	public static void startTour(MerlinApp app, MerlinData data, CameraTour tour)
	{
		ModelView mv = app.getModelView();
		// Set up the animation session.
		data.ui(() ->
		{
			MVAnimSession session = new MVAnimSession();
			// Session length in seconds is tour length plus start time; e.g. a 30 s tour with a 5
			// s start gives maxTime 35.
			session.maxTime = tour.getTLength().add(tour.get(CameraTour.TSTART)).get(SI.SECOND);
			session.viewport = new CameraTourViewport(tour);
			session.addAnimator(new TimeAnimator(session, tour.get(CameraTour.REPEAT)));
			mv.startAnimation(session, true);
		});
		
		UIHook.addPreOp(new StopCameraTourPreview());
		
		data.beginWrite();
		// The event reaches the observers of both preview actions so their enabled states flip.
		data.getEvents().changed(data, ModelView.EVT_ANIMATION);
		data.endWrite();
	}
	
	public static final UIHook UI_HOOK = new UIHook(new StartCameraTourPreview(), Intl.intl("Preview Tour,-,Starts previewing the camera tour excluding the begin time"), 0);
}
