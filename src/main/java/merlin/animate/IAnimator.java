package merlin.animate;

/**
 * iterate a process by one unit of t (or by an interval of clock time, etc.)
 * in general, the process holds its own state (ie. a particle nucleation process holds
 * the number of particles made so far), though, at start-up, the process may reference the state of t.
 * you should remove observers you added.
 * post progress notifications about your state to views via the session.  views respond to changes in time.
 * if e.g. t is being used to create new particles, return false when you are done and should stop
 */
public interface IAnimator {
	
	/**
	 * update the process
	 * @return true iff we should continue running
	 */
	public boolean update(AnimSession session);

}
