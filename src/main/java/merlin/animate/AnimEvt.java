/*
 * An animation event carrying one immutable kind: wakeup or time changed.
 */
package merlin.animate;

public class AnimEvt implements IAnimEvt {
	
	public enum Type {
		
		WAKEUP,TIME_CHANGED};
		
	public final Type type;
	
	public AnimEvt(Type type) {
		this.type=type;
	}
}
