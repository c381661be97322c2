/* Stand-in for the vendor's thunderheadeng.io library (not available): maps class names found in old model
   streams to the classes that read them, depending on the file's version. */
package thunderheadeng.io;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class LegacyDictionary {
    private final int d_fileVersion;
    private final Map<String,TreeMap<Integer,Class<?>>> d_classes = new HashMap<>();

    public LegacyDictionary(int fileVersion) {
        d_fileVersion = fileVersion;
    }

    /** Files older than {@code sinceVersion} name {@code cls} as {@code oldName}. */
    public void addLegClass(int sinceVersion, String oldName, Class<?> cls) {
        d_classes.computeIfAbsent(oldName, k -> new TreeMap<>()).put(sinceVersion, cls);
    }

    /** The class to read {@code name} with in this file, or null to use the name as it is. */
    public Class<?> resolveClass(String name) {
        TreeMap<Integer,Class<?>> byVersion = d_classes.get(name);
        if (byVersion == null) {
            return null;
        }
        Map.Entry<Integer,Class<?>> e = byVersion.higherEntry(d_fileVersion);
        return e == null ? null : e.getValue();
    }
}
