/* Stand-in for the vendor's thunderheadeng.gui library (not available): generic value field built by ValueFields. */
package thunderheadeng.gui;

import java.text.Format;
import java.util.function.Function;

public class ValueField<T> extends guiValueField<T> {
    private static final long serialVersionUID = 1L;

    private final Function<Object, T> d_convert;

    /** @param convert turns what the format parsed into a T */
    public ValueField(Format format, Function<Object, T> convert) {
        super(format);
        d_convert = convert;
    }

    @Override
    protected T convert(Object parsed) {
        return d_convert == null ? super.convert(parsed) : d_convert.apply(parsed);
    }
}
