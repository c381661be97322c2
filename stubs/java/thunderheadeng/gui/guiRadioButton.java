/* Stand-in for the vendor's thunderheadeng.gui library (not available): radio button that remembers user clicks (modified flag). */
package thunderheadeng.gui;

import javax.swing.JRadioButton;

public class guiRadioButton extends JRadioButton implements Modifiable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;

    public guiRadioButton() {
        this(null);
    }

    public guiRadioButton(String text) {
        this(text, false);
    }

    public guiRadioButton(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> d_modified = true);
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }
}
