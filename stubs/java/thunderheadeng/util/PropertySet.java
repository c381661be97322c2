/* Stand-in for the vendor's thunderheadeng.util library (not available): map-backed IPropertySet (values keyed by Prop.key; missing = default). */
package thunderheadeng.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertySet implements IPropertySet, Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Object, Object> d_map = new LinkedHashMap<>();

    public PropertySet() {
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(Prop<T> prop) {
        return d_map.containsKey(prop.key) ? (T) d_map.get(prop.key) : prop.defVal;
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
        d_map.put(prop.key, value);
    }

    public void remove(Prop<?> prop) {
        d_map.remove(prop.key);
    }

    public boolean isDefined(Prop<?> prop) {
        return d_map.containsKey(prop.key);
    }

    /** The live map of values keyed by Prop.key. */
    public Map<Object, Object> getMap() {
        return d_map;
    }

    @SuppressWarnings("unchecked")
    @Override
    public PropertySet clone() {
        try {
            PropertySet ret = (PropertySet) super.clone();
            ret.d_map = (LinkedHashMap<Object, Object>) d_map.clone();
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PropertySet && ((PropertySet) o).d_map.equals(d_map);
    }

    @Override
    public int hashCode() {
        return d_map.hashCode();
    }

    @Override
    public String toString() {
        return d_map.toString();
    }
}
