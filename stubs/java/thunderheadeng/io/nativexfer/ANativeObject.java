/* Stand-in for the vendor's thunderheadeng.io.nativexfer library (not available): a Java object with a native
   twin, known to the native side by a key. Here only the key is handed out. */
package thunderheadeng.io.nativexfer;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class ANativeObject {
    private static final AtomicInteger s_nextKey = new AtomicInteger(1);

    private int d_key;

    /** The class whose native twin is created. */
    public abstract Class resolveNativeClass();

    protected void nativeConstructed(Class nativeClass) {
        if (d_key == 0) {
            d_key = s_nextKey.getAndIncrement();
        }
    }

    public int getKey() {
        return d_key;
    }
}
