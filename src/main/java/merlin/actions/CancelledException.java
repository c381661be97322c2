/*
 * Checked cancellation signal with a shared instance for reuse.
 */
package merlin.actions;

public class CancelledException extends Exception {
	
	public final static CancelledException INSTANCE = new CancelledException();
	
}
