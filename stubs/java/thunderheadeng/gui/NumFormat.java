/* Stand-in for the vendor's thunderheadeng.gui library (not available): locale-independent number Format used by the int/double fields. */
package thunderheadeng.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/** Formats numbers as "12" / "1.5"; parses the whole remaining text as an int or a double. */
class NumFormat extends Format {
    private static final long serialVersionUID = 1L;

    private final boolean d_integer;
    private final DecimalFormat d_fmt;

    NumFormat(boolean integer) {
        d_integer = integer;
        d_fmt = new DecimalFormat(integer ? "0" : "0.0#####", DecimalFormatSymbols.getInstance(Locale.US));
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer to, FieldPosition pos) {
        double v = ((Number) obj).doubleValue();
        if (Double.isInfinite(v) || Double.isNaN(v)) {
            return to.append(v);
        }
        return to.append(d_fmt.format(obj));
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        String t = source.substring(pos.getIndex()).trim();
        try {
            Object v = d_integer ? (Object) Integer.valueOf(Integer.parseInt(t.startsWith("+") ? t.substring(1) : t)) : (Object) Double.valueOf(t);
            pos.setIndex(source.length());
            return v;
        }
        catch (NumberFormatException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }
}
