package merlin.animate;

import java.util.List;

/**
 * receive notification of updates from a session.
 * update items which need updating.  there may be more updates later.
 * data should be acquired via the session.  you can use it to schedule another update, or even modify underlying data
 * to trigger another update.  you can also add views and animators if needed.  however, you should be aware that data and
 * proces structures will be changing and recursion is not detected.
 */
public interface IAnimView {
	
	/**
	 * each session event is sent to all views.
	 */
	public void processUpdates(AnimSession session,List<IAnimEvt> events);

}
