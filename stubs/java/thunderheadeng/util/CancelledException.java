/* Stand-in for the vendor's thunderheadeng.util library (not available): checked exception for an operation the user cancelled. */
package thunderheadeng.util;

public class CancelledException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final CancelledException INSTANCE = new CancelledException();

    public CancelledException() {
        super("Cancelled");
    }
}
