/* Stand-in for the vendor's thunderheadeng library (not available): hooks that map framework classes of old model
   streams to current ones. No old vendor stream can be read here (their layouts are unknown), so nothing is mapped. */
package thunderheadeng;

import java.io.ObjectStreamClass;

public class TeciIO {
    private final int d_version;

    public TeciIO(int teciVersion) {
        d_version = teciVersion;
    }

    /** The class to read {@code osc} with, or null when not handled here. */
    public Class<?> resolveClass(ObjectStreamClass osc) {
        return null;
    }

    /** The current form of a legacy object read from the stream. */
    public Object resolveObject(Object obj) {
        return obj;
    }
}
