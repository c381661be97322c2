/* Stand-in for the vendor's thunderheadeng.gui library (not available): check box that remembers user clicks (modified flag). */
package thunderheadeng.gui;

import javax.swing.JCheckBox;

public class guiCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;

    public guiCheckBox(String text) {
        this(text, false);
    }

    public guiCheckBox(String text, boolean selected) {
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
