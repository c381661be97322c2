/* Stand-in for the vendor's thunderheadeng.gui library (not available): editor of one property made of one or more components. */
package thunderheadeng.gui;

import java.awt.Component;

public interface IPropEditor {
    int getNumComponents();

    Component getEditorComponent(int i);

    /** Preferred width of component i, or -1 for its natural width. */
    int getComponentWidth(int i);

    Object getValue();

    void setValue(Object value);
}
