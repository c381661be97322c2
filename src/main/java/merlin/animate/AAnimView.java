package merlin.animate;

import java.util.List;
import java.util.Optional;

abstract public class AAnimView implements IAnimView {
	
	/**
	 * processUpdates is called once per update to all models, so update() needn't release resource initialized in
	 * updateBegin, because updateBegin is called only once.  this is the case even if we call it after receiving a wakup,
	 * for example.
	 */
	@Override
	public void processUpdates(AnimSession session,List<IAnimEvt> events) {
		
		Optional context=updateBegin(session);
		for(IAnimEvt evt : events)
			update(session,evt,context);
		updateEnd(session,context);
	}
	
	/**
	 * this is called at the beginning of an update to obtain a context which will be provided for the entire
	 * update.  in this method, use to acquire shared resources
	 */
	protected Optional<Object> updateBegin(AnimSession session) {
		return Optional.empty();
	}

	/**
	 * called by processUpdates after updateBegin
	 */
	protected abstract void update(AnimSession session,IAnimEvt evt,Optional<Object> context);
	
	/**
	 * this is called just before the update method completes, after all events have been processed.  use to release shared resources
	 */
	protected void updateEnd(AnimSession session,Optional<Object> context) {	}
	
}
