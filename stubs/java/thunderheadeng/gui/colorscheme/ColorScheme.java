/* Stand-in for the vendor's thunderheadeng.gui.colorscheme library (not available): named set of colours by key. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ColorScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String d_name;
    private final Map<String, Color> d_colors = new LinkedHashMap<>();

    public ColorScheme(String name) {
        d_name = name;
    }

    public String getName() {
        return d_name;
    }

    public synchronized void setColor(String key, Color color) {
        d_colors.put(key, color);
    }

    public synchronized Color getColor(String key) {
        return d_colors.get(key);
    }

    public synchronized Set<String> getKeys() {
        return new java.util.LinkedHashSet<>(d_colors.keySet());
    }

    @Override
    public String toString() {
        return d_name;
    }
}
