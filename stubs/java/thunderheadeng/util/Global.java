/* Stand-in for the vendor's thunderheadeng.util library (not available): locale-independent display formatting of numbers and quantities. */
package thunderheadeng.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class Global {
    private static final ThreadLocal<DecimalFormat> s_fmt = ThreadLocal
            .withInitial(() -> new DecimalFormat("0.0###", DecimalFormatSymbols.getInstance(Locale.US)));

    protected Global() {
    }

    /** e.g. "3.0", "2.5", "0.1235". */
    public static String format(double v) {
        if (Double.isNaN(v)) {
            return "NaN";
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? "\u221e" : "-\u221e";
        }
        return s_fmt.get().format(v);
    }

    /** The value followed by its unit symbol, e.g. "3.0 m". */
    public static String format(UnitDouble ud) {
        return format(ud.getValueNoUnit(), ud.getUnit());
    }

    public static String format(double v, Unit<?> unit) {
        String u = unit == null ? "" : unit.toString();
        return u.isEmpty() ? format(v) : format(v) + " " + u;
    }
}
