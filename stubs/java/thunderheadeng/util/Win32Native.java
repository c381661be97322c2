/* Stand-in for the vendor's thunderheadeng.util library (not available): Windows native calls; no-ops here. */
package thunderheadeng.util;

public class Win32Native {
    protected Win32Native() {
    }

    /** Windows focus-stealing permission for another process: nothing to do elsewhere. */
    public static void allowSetForegroundWindow(int pid) {
    }
}
