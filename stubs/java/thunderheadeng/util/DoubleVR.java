/* Stand-in for the vendor's thunderheadeng.util library (not available): a range of allowed double values. */
package thunderheadeng.util;

import java.io.Serializable;

public class DoubleVR implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DoubleVR UNBOUNDED = new DoubleVR(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, true, true);

    private final double d_min;
    private final double d_max;
    private final boolean d_minIncl;
    private final boolean d_maxIncl;

    protected DoubleVR(double min, double max, boolean minIncl, boolean maxIncl) {
        d_min = min;
        d_max = max;
        d_minIncl = minIncl;
        d_maxIncl = maxIncl;
    }

    public static DoubleVR above(double min, boolean inclusive) {
        return new DoubleVR(min, Double.POSITIVE_INFINITY, inclusive, true);
    }

    public static DoubleVR between(double min, double max, boolean minIncl, boolean maxIncl) {
        return new DoubleVR(min, max, minIncl, maxIncl);
    }

    public double getMin() {
        return d_min;
    }

    public double getMax() {
        return d_max;
    }

    public boolean isMinInclusive() {
        return d_minIncl;
    }

    public boolean isMaxInclusive() {
        return d_maxIncl;
    }

    public boolean contains(double v) {
        if (Double.isNaN(v)) {
            return false;
        }
        boolean aboveMin = d_minIncl ? v >= d_min : v > d_min;
        boolean belowMax = d_maxIncl ? v <= d_max : v < d_max;
        return aboveMin && belowMax;
    }

    /** v limited to [min, max] (an exclusive bound clamps to the bound itself). */
    public double clamp(double v) {
        return Math.max(d_min, Math.min(d_max, v));
    }

    @Override
    public String toString() {
        return (d_minIncl ? "[" : "(") + d_min + ", " + d_max + (d_maxIncl ? "]" : ")");
    }
}
