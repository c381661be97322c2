/*
 * A callback that receives the AnimSession to which an event was posted.
 */
package merlin.animate;

public interface ISessionListener {

	public void eventPosted(AnimSession session);
}
