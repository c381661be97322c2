/* Stand-in for the vendor's thunderheadeng.gui library (not available): formatted field with special (alias) values, optional empty entry and a value range. */
package thunderheadeng.gui;

import java.text.Format;

public class guiValueField<T> extends guiFormattedFld<T> {
    private static final long serialVersionUID = 1L;

    public guiValueField(Format format) {
        super(format);
    }

    /** Shows text for value, and reads text (case-insensitive) back as value. */
    public void addSpecialValue(String text, T value) {
        removeSpecialValue(text);
        d_specials.add(new Special<>(text == null ? "" : text, value));
        reformat();
    }

    public void removeSpecialValue(String text) {
        String t = text == null ? "" : text;
        d_specials.removeIf(s -> s.text.equalsIgnoreCase(t));
    }

    public void setEmptyAllowed(boolean allowed) {
        getFormatter().setNullAllowed(allowed);
    }

    public boolean isEmptyAllowed() {
        return getFormatter().isNullAllowed();
    }
}
