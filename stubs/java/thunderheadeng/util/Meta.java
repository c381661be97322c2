/* Stand-in for the vendor's thunderheadeng.util library (not available): legacy key/value meta data found in old model streams. */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashMap;

public class Meta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<Serializable, Serializable> d_values = new HashMap<>();

    public Meta() {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Serializable key) {
        return (T) d_values.get(key);
    }

    public void set(Serializable key, Serializable value) {
        d_values.put(key, value);
    }
}
