/* Stand-in for the vendor's thunderheadeng.gui.colorscheme library (not available): listener for changes of the current colour scheme. */
package thunderheadeng.gui.colorscheme;

import java.util.EventListener;

public interface ColorChangedListener extends EventListener {
    void colorChanged(ColorChangedEvent e);
}
