/* Stand-in for the vendor's thunderheadeng.units library (not available): the range of valid values of a
   UnitDouble (a null bound is unbounded), used by the unit-aware input fields. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.DoubleVR;

public final class UnitDoubleVR {
    public static final UnitDoubleVR UNBOUNDED = new UnitDoubleVR(null, null, true, true);

    private final UnitDouble d_min;
    private final UnitDouble d_max;
    private final boolean d_minIncl;
    private final boolean d_maxIncl;

    private UnitDoubleVR(UnitDouble min, UnitDouble max, boolean minIncl, boolean maxIncl) {
        d_min = min;
        d_max = max;
        d_minIncl = minIncl;
        d_maxIncl = maxIncl;
    }

    public static UnitDoubleVR unbounded() {
        return UNBOUNDED;
    }

    public static UnitDoubleVR above(UnitDouble min, boolean inclusive) {
        return new UnitDoubleVR(min, null, inclusive, true);
    }

    public static UnitDoubleVR above(double min, Unit<?> unit, boolean inclusive) {
        return above(new UnitDouble(min, unit), inclusive);
    }

    public static UnitDoubleVR between(double min, double max, Unit<?> unit, boolean minIncl, boolean maxIncl) {
        return new UnitDoubleVR(new UnitDouble(min, unit), new UnitDouble(max, unit), minIncl, maxIncl);
    }

    /** The plain range {@code vr} read in {@code unit}; infinite bounds become unbounded. */
    public static UnitDoubleVR from(DoubleVR vr, Unit<?> unit) {
        if (vr == null) {
            return UNBOUNDED;
        }
        double min = vr.getMin();
        double max = vr.getMax();
        return new UnitDoubleVR(Double.isInfinite(min) ? null : new UnitDouble(min, unit),
                Double.isInfinite(max) ? null : new UnitDouble(max, unit), vr.isMinInclusive(), vr.isMaxInclusive());
    }

    public UnitDouble getMin() {
        return d_min;
    }

    public UnitDouble getMax() {
        return d_max;
    }

    public boolean isMinInclusive() {
        return d_minIncl;
    }

    public boolean isMaxInclusive() {
        return d_maxIncl;
    }

    public boolean contains(UnitDouble v) {
        if (v == null || v.isNaN()) {
            return false;
        }
        if (d_min != null) {
            int c = v.compareTo(d_min);
            if (c < 0 || (c == 0 && !d_minIncl)) {
                return false;
            }
        }
        if (d_max != null) {
            int c = v.compareTo(d_max);
            if (c > 0 || (c == 0 && !d_maxIncl)) {
                return false;
            }
        }
        return true;
    }

    /** {@code v} if in range, else the nearest bound, in the unit of {@code v}. */
    public UnitDouble clampValue(UnitDouble v) {
        if (d_min != null && v.compareTo(d_min) < 0) {
            return d_min.convert(v.getUnit());
        }
        if (d_max != null && v.compareTo(d_max) > 0) {
            return d_max.convert(v.getUnit());
        }
        return v;
    }

    /** e.g. "> 0.0 m", "[-90.0, 90.0] °", "any value". */
    @Override
    public String toString() {
        if (d_min == null && d_max == null) {
            return "any value";
        }
        if (d_max == null) {
            return (d_minIncl ? "\u2265 " : "> ") + d_min;
        }
        if (d_min == null) {
            return (d_maxIncl ? "\u2264 " : "< ") + d_max;
        }
        String u = d_max.getUnit().toString();
        return (d_minIncl ? "[" : "(") + d_min.getValue(d_max.getUnit()) + ", " + d_max.getValueNoUnit()
                + (d_maxIncl ? "]" : ")") + (u.isEmpty() ? "" : " " + u);
    }
}
