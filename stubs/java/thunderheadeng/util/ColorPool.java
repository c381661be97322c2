/* Stand-in for the vendor's thunderheadeng.util library (not available): interning pool of colours. */
package thunderheadeng.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

public class ColorPool {
    private static final Map<Color, Color> s_pool = new HashMap<>();

    protected ColorPool() {
    }

    public static synchronized Color get(Color c) {
        if (c == null) {
            return null;
        }
        Color ret = s_pool.putIfAbsent(c, c);
        return ret != null ? ret : c;
    }
}
