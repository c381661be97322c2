/* Stand-in for the vendor's thunderheadeng.gui library (not available): on/off action (check box items, toggle buttons). */
package thunderheadeng.gui;

import javax.swing.Icon;

public class BooleanAction extends SelectableAction {
    private static final long serialVersionUID = 1L;

    public BooleanAction(String name, boolean selected) {
        super(name, selected);
    }

    public BooleanAction(String name, boolean selected, Icon icon) {
        super(name, selected, icon);
    }
}
