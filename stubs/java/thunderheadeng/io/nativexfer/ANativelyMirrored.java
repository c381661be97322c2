/* Stand-in for the vendor's thunderheadeng.io.nativexfer library (not available): a native object whose state
   is mirrored to the native side through writeNativeData when constructed natively or marked dirty (held back
   between pauseUpdates and resumeUpdates). There is no native side here: what writeNativeData writes is kept
   with the object, for the little of the native side that Native plays. */
package thunderheadeng.io.nativexfer;

import java.util.ArrayList;
import java.util.List;

public abstract class ANativelyMirrored extends ANativeObject {
    private volatile Object[] d_written;
    private int d_paused;
    private boolean d_dirty;

    public abstract void writeNativeData(INativeStream out);

    @Override
    protected void nativeConstructed(Class nativeClass) {
        super.nativeConstructed(nativeClass);
        markNativeDirty();
    }

    /** Sends writeNativeData again, now or when updates resume. */
    protected void markNativeDirty() {
        synchronized (this) {
            if (d_paused > 0) {
                d_dirty = true;
                return;
            }
        }
        send();
    }

    /** Holds back native updates until resumeUpdates. */
    public synchronized void pauseUpdates() {
        ++d_paused;
    }

    public void resumeUpdates() {
        synchronized (this) {
            if (d_paused == 0 || --d_paused > 0 || !d_dirty)
                return;
            d_dirty = false;
        }
        send();
    }

    private void send() {
        if (getKey() == 0)
            return;
        List<Object> out = new ArrayList<>();
        writeNativeData(new INativeStream() {
            public void writeFloats(float[] v) { out.add(v.clone()); }
            public void writeFloat(float v) { out.add(v); }
            public void writeBooleans(boolean[] v) { out.add(v.clone()); }
            public void writeBoolean(boolean v) { out.add(v); }
            public void writeLong(long v) { out.add(v); }
            public void writeString(String v) { out.add(v); }
        });
        d_written = out.toArray();
    }

    /** What writeNativeData last wrote, in order (null before the native twin is made). */
    Object[] written() {
        return d_written;
    }

    void setWritten(int index, Object value) {
        Object[] w = d_written;
        if (w != null && index < w.length) {
            w = w.clone();
            w[index] = value;
            d_written = w;
        }
    }
}
