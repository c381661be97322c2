/* Stand-in for the vendor's thunderheadeng.units library (not available): an immutable physical quantity,
   a double in a JScience unit, with conversion and arithmetic. Two quantities are equal when they have
   the same dimensions and the same value in the system unit (1 m equals 100 cm). */
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

public final class UnitDouble implements Comparable<UnitDouble>, Serializable {
    private static final long serialVersionUID = 1L;

    private final double d_value;
    private final Unit<?> d_unit;

    public UnitDouble(double value, Unit<?> unit) {
        if (unit == null) {
            throw new NullPointerException("unit");
        }
        d_value = value;
        d_unit = unit;
    }

    public static double convert(double value, Unit<?> from, Unit<?> to) {
        return from.equals(to) ? value : from.getConverterTo(to).convert(value);
    }

    /** The quantity {@code value} (in {@code from}) expressed in {@code to}. */
    public static UnitDouble from(double value, Unit<?> from, Unit<?> to) {
        return new UnitDouble(convert(value, from, to), to);
    }

    public static boolean areCompatible(Unit<?> a, Unit<?> b) {
        return a != null && a.isCompatible(b);
    }

    public static UnitDouble max(UnitDouble a, UnitDouble b) {
        return a.compareTo(b) >= 0 ? a : b;
    }

    public static UnitDouble maxValue(Unit<?> unit) {
        return new UnitDouble(Double.POSITIVE_INFINITY, unit);
    }

    public static UnitDouble maxNegValue(Unit<?> unit) {
        return new UnitDouble(Double.NEGATIVE_INFINITY, unit);
    }

    /** Parses the form written by {@link #toString()}, e.g. "1.5 m", "3 ft/s", "2" (no unit).
        @throws IllegalArgumentException when the number or the unit is not understood. */
    public static UnitDouble valueOf(String text) {
        String s = text.trim();
        int sp = s.indexOf(' ');
        String num = sp < 0 ? s : s.substring(0, sp);
        String unit = sp < 0 ? "" : s.substring(sp + 1);
        try {
            return new UnitDouble(Double.parseDouble(num), Unit.valueOf(unit));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a quantity: " + text, e);
        }
    }

    public double getValue(Unit<?> unit) {
        return convert(d_value, d_unit, unit);
    }

    public double get(Unit<?> unit) {
        return getValue(unit);
    }

    public double getValueNoUnit() {
        return d_value;
    }

    public Unit<?> getUnit() {
        return d_unit;
    }

    public UnitDouble convert(Unit<?> unit) {
        return d_unit.equals(unit) ? this : new UnitDouble(getValue(unit), unit);
    }

    public UnitDouble add(UnitDouble o) {
        return new UnitDouble(d_value + o.getValue(d_unit), d_unit);
    }

    public UnitDouble sub(UnitDouble o) {
        return new UnitDouble(d_value - o.getValue(d_unit), d_unit);
    }

    /** |this - o|, in this unit. */
    public UnitDouble diff(UnitDouble o) {
        return new UnitDouble(Math.abs(d_value - o.getValue(d_unit)), d_unit);
    }

    public UnitDouble multiply(UnitDouble o) {
        return new UnitDouble(d_value * o.d_value, d_unit.multiply(o.d_unit));
    }

    public UnitDouble scale(double factor) {
        return new UnitDouble(d_value * factor, d_unit);
    }

    public UnitDouble abs() {
        return d_value < 0 ? new UnitDouble(-d_value, d_unit) : this;
    }

    public UnitDouble negate() {
        return new UnitDouble(-d_value, d_unit);
    }

    /** Whether the values differ by at most {@code eps}, in this unit. */
    public boolean epsilonEquals(UnitDouble o, double eps) {
        return o != null && areCompatible(d_unit, o.d_unit) && Math.abs(d_value - o.getValue(d_unit)) <= eps;
    }

    public boolean isInfinite() {
        return Double.isInfinite(d_value);
    }

    public boolean isNaN() {
        return Double.isNaN(d_value);
    }

    private double systemValue() {
        return getValue(d_unit.getSystemUnit());
    }

    @Override
    public int compareTo(UnitDouble o) {
        return Double.compare(d_value, o.getValue(d_unit));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnitDouble u)) {
            return false;
        }
        // same system unit: 1 pers is not 1, 1 m²/pers is not 1 m², though each converts to the other
        return d_unit.getSystemUnit().equals(u.d_unit.getSystemUnit()) && Double.compare(systemValue(), u.systemValue()) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * d_unit.hashCode() + Double.hashCode(systemValue());
    }

    /** e.g. "1.5 m"; the number alone for a dimensionless value. */
    @Override
    public String toString() {
        String u = d_unit.toString();
        return u.isEmpty() ? Double.toString(d_value) : d_value + " " + u;
    }
}
