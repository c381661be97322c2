package merlin.animate;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains all data and connectivity required for an update.
 * 
 * updating will lead to at least one update to views, and possibly more as requested by views.
 */
public class AnimSession {
	
	public double t;
	public double minTime,maxTime; // min and max values for t
	
	private final List<IAnimator> d_animators=new ArrayList();
	private final List<IAnimView> d_views=new ArrayList();
	private final List<IAnimEvt> d_events=new ArrayList();
	private final List<ISessionListener> d_listeners=new ArrayList();
	private boolean d_updating=false; // true if pulling in views
	
	public AnimSession() {
		t=0;
		minTime=0;maxTime=0;
	}
	
	public void wakeUp() {
		if(isUpdatingViews())
			return;
		postEvent(new AnimEvt(AnimEvt.Type.WAKEUP));
	}
	
	/**
	 * addAnimator will only add an animator if it's not already present.
	 * @param animator
	 */
	public void addAnimator(IAnimator animator) {
		if(!d_animators.contains(animator))
			d_animators.add(animator);
	}
	
	public void removeAnimator(IAnimator animator) {
		d_animators.remove(animator);
	}
	
	public List<IAnimator> getAnimators() {
		return d_animators;
	}
	
	public void addListener(ISessionListener listener) {
		if(!d_listeners.contains(listener))
			d_listeners.add(listener);
	}
	
	public void removeListener(ISessionListener listener) {
		d_listeners.remove(listener);
	}
	
	public List<ISessionListener> getListeners() {
		return d_listeners;
	}
	
	/**
	 * add will only add a view if it's not already present.
	 * @param view
	 */
	public void addView(IAnimView view) {
		if(!d_views.contains(view))
			d_views.add(view);
	}
	
	public void removeView(IAnimView view) {
		d_views.remove(view);
	}
	
	/**
	 * notfy all views and clear events
	 */
	public synchronized void updateViews() {
		
		if(d_events.isEmpty())
			return;
		
		d_updating=true;
		// Iterate a copy so a view may add or remove views inside processUpdates; a view added
		// there is first notified on the next update.
		for(IAnimView view : new ArrayList<IAnimView>(d_views))
			view.processUpdates(this,d_events);
		d_events.clear();
		d_updating=false;
	}
	
	synchronized public boolean isUpdatingViews() {
		return d_updating;
	}
	
	public synchronized void postEvent(IAnimEvt evt) {
		// don't schedule an update while we're updating views
		assert(!d_updating);
		// Events posted while views are processing are dropped, not queued. The assert only
		// reports this when assertions are enabled.
		if(d_updating)
			return;
		d_events.add(evt);
		for(ISessionListener listener : d_listeners)
			listener.eventPosted(this);
	}
	
	/**
	 * update all animators.
	 * @return true iff we should continue running
	 */
	public boolean animate() {
		
		boolean cont=true;
		// Iterate a copy so an animator may add or remove animators. Because &= evaluates every
		// call, all animators still run after one returns false.
		for(IAnimator a : new ArrayList<IAnimator>(d_animators))
			cont&=a.update(this);
		return cont;
	}
	
	public void setTimeRange(double minTime,double maxTime) {
		
		// An unchanged range posts no TIME_CHANGED event.
		if(this.minTime==minTime&&this.maxTime==maxTime)
			return;
		
		this.minTime=minTime;
		this.maxTime=maxTime;
		postEvent(new AnimEvt(AnimEvt.Type.TIME_CHANGED));
	}
}
