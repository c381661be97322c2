/* Stand-in for the vendor's thunderheadeng.gui library (not available): plain text field whose value is its text;
   it asks for 12 columns, and a layout squeezed down to minimum sizes still leaves it 6, enough to show its text. */
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.Insets;

public class guiTextField extends guiField {
    private static final long serialVersionUID = 1L;

    public guiTextField() {
        setColumns(12);
    }

    public guiTextField(String text) {
        this();
        setText(text);
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        if (!isMinimumSizeSet()) {
            Insets in = getInsets();
            d.width = Math.max(d.width, 6 * getColumnWidth() + in.left + in.right);
        }
        return d;
    }

    @Override
    public String getValue() {
        return getText();
    }

    public void setValue(String value) {
        setText(value == null ? "" : value);
    }

    @Override
    public void setValue(Object value) {
        setText(value == null ? "" : value.toString());
    }
}
