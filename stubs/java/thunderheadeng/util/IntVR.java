/* Stand-in for the vendor's thunderheadeng.util library (not available): a range of allowed int values. */
package thunderheadeng.util;

import java.io.Serializable;

public class IntVR implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final IntVR UNBOUNDED = new IntVR(Integer.MIN_VALUE, Integer.MAX_VALUE, true, true);

    private final int d_min;
    private final int d_max;
    private final boolean d_minIncl;
    private final boolean d_maxIncl;

    protected IntVR(int min, int max, boolean minIncl, boolean maxIncl) {
        d_min = min;
        d_max = max;
        d_minIncl = minIncl;
        d_maxIncl = maxIncl;
    }

    public static IntVR above(int min, boolean inclusive) {
        return new IntVR(min, Integer.MAX_VALUE, inclusive, true);
    }

    public static IntVR between(int min, int max, boolean minIncl, boolean maxIncl) {
        return new IntVR(min, max, minIncl, maxIncl);
    }

    /** Smallest allowed value. */
    public int getMin() {
        return d_minIncl || d_min == Integer.MAX_VALUE ? d_min : d_min + 1;
    }

    /** Largest allowed value. */
    public int getMax() {
        return d_maxIncl || d_max == Integer.MIN_VALUE ? d_max : d_max - 1;
    }

    public boolean contains(int v) {
        return v >= getMin() && v <= getMax();
    }

    public int clamp(int v) {
        return Math.max(getMin(), Math.min(getMax(), v));
    }

    @Override
    public String toString() {
        return "[" + getMin() + ", " + getMax() + "]";
    }
}
