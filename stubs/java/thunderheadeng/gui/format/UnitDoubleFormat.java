/* Stand-in for the vendor's thunderheadeng.gui library (not available): formats/parses a UnitDouble in the display unit of an IUnitSrc ("1.5 m"; a typed unit is converted). */
package thunderheadeng.gui.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;

public class UnitDoubleFormat extends Format {
    private static final long serialVersionUID = 1L;

    private IUnitSrc d_unitType;
    private boolean d_showUnit = true;
    private final DecimalFormat d_num = new DecimalFormat("0.0#####", DecimalFormatSymbols.getInstance(Locale.US));

    public UnitDoubleFormat(IUnitSrc unitType) {
        d_unitType = unitType;
    }

    /** A format with a fixed display unit. */
    public UnitDoubleFormat(Unit<?> unit) {
        this(() -> unit);
    }

    public IUnitSrc getUnitType() {
        return d_unitType;
    }

    public void setUnitType(IUnitSrc unitType) {
        d_unitType = unitType;
    }

    public Unit<?> getDisplayUnit() {
        return d_unitType.getUnit();
    }

    public void setShowUnit(boolean show) {
        d_showUnit = show;
    }

    /** The number of v in the display unit (no unit symbol). */
    public String formatNumber(double v) {
        if (Double.isNaN(v)) {
            return "NaN";
        }
        if (Double.isInfinite(v)) {
            return v > 0 ? "Infinity" : "-Infinity";
        }
        return d_num.format(v);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer to, FieldPosition pos) {
        Unit<?> unit = getDisplayUnit();
        double v;
        if (obj instanceof UnitDouble) {
            UnitDouble ud = (UnitDouble) obj;
            v = UnitDouble.areCompatible(ud.getUnit(), unit) ? ud.getValue(unit) : ud.getValueNoUnit();
            if (!UnitDouble.areCompatible(ud.getUnit(), unit)) {
                unit = ud.getUnit();
            }
        }
        else if (obj instanceof Number) {
            v = ((Number) obj).doubleValue();
        }
        else {
            throw new IllegalArgumentException("Cannot format " + obj);
        }
        to.append(formatNumber(v));
        String sym = unit.toString();
        if (d_showUnit && !sym.isEmpty()) {
            to.append(' ').append(sym);
        }
        return to;
    }

    /** Reads "number [unit]" up to the end of the text; without a unit the display unit is meant. */
    @Override
    public Object parseObject(String source, ParsePosition pos) {
        int start = pos.getIndex();
        String s = source.substring(start);
        String t = s.trim();
        int end = 0;
        while (end < t.length() && "+-0123456789.eE".indexOf(t.charAt(end)) >= 0) {
            end++;
        }
        String num = t.substring(0, end);
        if (end < t.length() && t.regionMatches(true, end, "Infinity", 0, 8)) {
            num += "Infinity";
            end += 8;
        }
        double v;
        try {
            v = Double.parseDouble(num);
        }
        catch (NumberFormatException e) {
            pos.setErrorIndex(start);
            return null;
        }
        Unit<?> display = getDisplayUnit();
        String unitText = t.substring(end).trim();
        UnitDouble result = new UnitDouble(v, display);
        if (!unitText.isEmpty() && !unitText.equals(display.toString())) {
            Unit<?> typed;
            try {
                typed = Unit.valueOf(unitText);
            }
            catch (IllegalArgumentException e) {
                pos.setErrorIndex(start + end);
                return null;
            }
            if (!UnitDouble.areCompatible(typed, display)) {
                pos.setErrorIndex(start + end);
                return null;
            }
            result = new UnitDouble(v, typed).convert(display);
        }
        pos.setIndex(source.length());
        return result;
    }
}
