/* Stand-in for the vendor's thunderheadeng.gui library (not available): plain text field whose value is its text. */
package thunderheadeng.gui;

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
