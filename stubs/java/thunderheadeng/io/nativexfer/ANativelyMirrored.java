/* Stand-in for the vendor's thunderheadeng.io.nativexfer library (not available): a native object whose state
   is mirrored to the native side through writeNativeData when marked dirty. There is no native side here. */
package thunderheadeng.io.nativexfer;

public abstract class ANativelyMirrored extends ANativeObject {
    public abstract void writeNativeData(INativeStream out);

    /** Asks for writeNativeData to be sent again; nothing to send to here. */
    protected void markNativeDirty() {
    }

    /** Holds back native updates until resumeUpdates; nothing is sent here. */
    public void pauseUpdates() {
    }

    public void resumeUpdates() {
    }
}
