/* Stand-in for the vendor's thunderheadeng.util library (not available): a set of typed properties keyed by Prop constants. */
package thunderheadeng.util;

import java.io.Serializable;

public interface IPropertySet {
    <T> T get(Prop<T> prop);

    <T> void set(Prop<T> prop, T value);

    /** A typed property key with a default value; props are constants, compared by identity. */
    public static class Prop<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        public final Object key;
        public final T defVal;

        public Prop(Object key, T defVal) {
            this.key = key;
            this.defVal = defVal;
        }

        @Override
        public String toString() {
            return String.valueOf(key);
        }
    }
}
