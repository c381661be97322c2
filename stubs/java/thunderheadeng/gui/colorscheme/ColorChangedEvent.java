/* Stand-in for the vendor's thunderheadeng.gui.colorscheme library (not available): event: the colours of a ColorMgr changed. */
package thunderheadeng.gui.colorscheme;

import java.util.EventObject;

public class ColorChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ColorChangedEvent(Object source) {
        super(source);
    }
}
