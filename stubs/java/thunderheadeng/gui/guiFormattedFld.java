/* Stand-in for the vendor's thunderheadeng.gui library (not available): text field holding a typed value parsed and formatted with a java.text.Format (commits every edit that parses and lies in its range; special texts map to values). */
package thunderheadeng.gui;

import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

public class guiFormattedFld<T> extends guiField {
    private static final long serialVersionUID = 1L;

    /** Parses/formats the field's text; special texts first, then the Format. */
    public class Formatter extends JFormattedTextField.AbstractFormatter {
        private static final long serialVersionUID = 1L;

        private boolean d_nullAllowed = false;

        public void setNullAllowed(boolean allowed) {
            d_nullAllowed = allowed;
        }

        public boolean isNullAllowed() {
            return d_nullAllowed;
        }

        @Override
        public Object stringToValue(String text) throws ParseException {
            String t = text == null ? "" : text.trim();
            for (Special<T> s : d_specials) {
                if (s.text.trim().equalsIgnoreCase(t)) {
                    return s.value;
                }
            }
            if (t.isEmpty()) {
                if (d_nullAllowed) {
                    return null;
                }
                throw new ParseException("An entry is required.", 0);
            }
            ParsePosition pos = new ParsePosition(0);
            Object v;
            try {
                v = d_format.parseObject(t, pos);
            }
            catch (RuntimeException e) {
                throw new ParseException(e.getMessage() == null ? t : e.getMessage(), 0);
            }
            if (v == null || pos.getIndex() != t.length()) {
                throw new ParseException("Not a valid entry: " + t, Math.max(pos.getErrorIndex(), 0));
            }
            return convert(v);
        }

        @Override
        public String valueToString(Object value) {
            for (Special<T> s : d_specials) {
                if (Objects.equals(s.value, value)) {
                    return s.text;
                }
            }
            return value == null ? "" : d_format.format(value);
        }
    }

    static final class Special<T> {
        final String text;
        final T value;

        Special(String text, T value) {
            this.text = text;
            this.value = value;
        }
    }

    /** A predicate with a readable description (shown in error messages). */
    protected static <V> Predicate<V> describedFilter(Predicate<V> test, String description) {
        return new Predicate<V>() {
            @Override
            public boolean test(V v) {
                return test.test(v);
            }

            @Override
            public String toString() {
                return description;
            }
        };
    }

    private final Format d_format;
    private final Formatter d_formatter;
    final List<Special<T>> d_specials = new ArrayList<>();
    private Predicate<? super T> d_filter = null;

    public guiFormattedFld(Format format) {
        d_format = format;
        d_formatter = new Formatter();
        setFocusLostBehavior(COMMIT_OR_REVERT);
        setHorizontalAlignment(RIGHT);
        setColumns(8);
        programmatic(() -> setFormatterFactory(new DefaultFormatterFactory(d_formatter)));
    }

    /** Turns what the Format parsed into a T (e.g. a Long into an Integer). */
    @SuppressWarnings("unchecked")
    protected T convert(Object parsed) {
        return (T) parsed;
    }

    @Override
    protected void userEdited() {
        try {
            Object v = d_formatter.stringToValue(getText());
            if (v == null || isSpecialText(getText()) || d_filter == null || test(v))
                commitEdit();
        }
        catch (ParseException e) {
            // keep the last valid value until the text parses
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getValue() {
        return (T) super.getValue();
    }

    public Format getFormat() {
        return d_format;
    }

    @Override
    public Formatter getFormatter() {
        return d_formatter;
    }

    /** The test entries must pass (null = any value). */
    public Predicate<? super T> getFilter() {
        return d_filter;
    }

    public void setFilter(Predicate<? super T> filter) {
        d_filter = filter;
    }

    /** Re-shows the current value with the current format (keeps the modified flag). */
    public void reformat() {
        Object v = getValue();
        programmatic(() -> setText(d_formatter.valueToString(v)));
    }

    @Override
    public boolean validateData(boolean showMessages, boolean focusOrFix) {
        Object v;
        try {
            v = d_formatter.stringToValue(getText());
        }
        catch (ParseException e) {
            return invalid(e.getMessage(), showMessages, focusOrFix);
        }
        if (v != null && !isSpecialText(getText()) && d_filter != null && !test(v)) {
            return invalid("The value must be " + d_filter + ".", showMessages, focusOrFix);
        }
        if (!Objects.equals(v, getValue())) {
            programmatic(() -> super.setValue(v));
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean test(Object v) {
        return ((Predicate<Object>) d_filter).test(v);
    }

    boolean isSpecialText(String text) {
        String t = text == null ? "" : text.trim();
        for (Special<T> s : d_specials) {
            if (s.text.trim().equalsIgnoreCase(t)) {
                return true;
            }
        }
        return false;
    }
}
