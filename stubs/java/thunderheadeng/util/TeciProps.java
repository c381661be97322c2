/* Stand-in for the vendor's thunderheadeng.util library (not available): java.util.Properties with typed accessors.
 * Values are kept as strings (so load/store/XML work); a UnitDouble is stored in its toString form, e.g. "1.0 m". */
package thunderheadeng.util;

import thunderheadeng.units.UnitDouble;

public class TeciProps extends java.util.Properties {
    private static final long serialVersionUID = 1L;

    /** A typed preference key: key is the property name; type (or defVal's class) says how to parse the stored string. */
    public static class Prop<T> extends IPropertySet.Prop<T> {
        private static final long serialVersionUID = 1L;

        public final Class<T> type;

        @SuppressWarnings("unchecked")
        public Prop(String key, T defVal) {
            super(key, defVal);
            this.type = defVal == null ? null : (Class<T>) defVal.getClass();
        }

        public Prop(String key, Class<T> type) {
            super(key, null);
            this.type = type;
        }
    }

    public TeciProps() {
    }

    public <T> void set(Prop<T> prop, T value) {
        if (value == null) {
            super.remove(prop.key);
        } else {
            setProperty(prop.key.toString(), format(value));
        }
    }

    public void remove(Prop<?> prop) {
        super.remove(prop.key);
    }

    /** The stored value parsed to the prop's type, or the prop's default when missing or unparsable. */
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        Object raw = super.get(prop.key);
        if (raw == null) {
            return prop.defVal;
        }
        Class<?> type = prop.type != null ? prop.type : String.class;
        if (type.isInstance(raw)) {
            return (T) raw;
        }
        try {
            T v = (T) parse(raw.toString().trim(), type);
            return v != null ? v : prop.defVal;
        } catch (RuntimeException e) {
            return prop.defVal;
        }
    }

    public String getString(Prop<String> prop) {
        Object raw = super.get(prop.key);
        return raw != null ? raw.toString() : prop.defVal;
    }

    public int getInt(Prop<Integer> prop) {
        Number n = get(prop);
        return n == null ? 0 : n.intValue();
    }

    public long getLong(Prop<Long> prop) {
        Number n = get(prop);
        return n == null ? 0L : n.longValue();
    }

    public double getDouble(Prop<Double> prop) {
        Number n = get(prop);
        return n == null ? 0.0 : n.doubleValue();
    }

    public double getDouble(String key, double def) {
        String s = getProperty(key);
        if (s == null) {
            return def;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public float getFloat(Prop<Float> prop) {
        Number n = get(prop);
        return n == null ? 0f : n.floatValue();
    }

    public boolean getBoolean(Prop<Boolean> prop) {
        Boolean b = get(prop);
        return b != null && b;
    }

    public UnitDouble getUnitDouble(Prop<UnitDouble> prop) {
        return get(prop);
    }

    private static String format(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object parse(String s, Class<?> type) {
        if (type == String.class) {
            return s;
        } else if (type == Integer.class) {
            return Integer.valueOf(s);
        } else if (type == Long.class) {
            return Long.valueOf(s);
        } else if (type == Double.class) {
            return Double.valueOf(s);
        } else if (type == Float.class) {
            return Float.valueOf(s);
        } else if (type == Short.class) {
            return Short.valueOf(s);
        } else if (type == Byte.class) {
            return Byte.valueOf(s);
        } else if (type == Boolean.class) {
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return Boolean.TRUE;
            }
            if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return Boolean.FALSE;
            }
            return null;
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, s);
        } else if (type == UnitDouble.class) {
            return UnitDouble.valueOf(s);
        }
        return null;
    }
}
