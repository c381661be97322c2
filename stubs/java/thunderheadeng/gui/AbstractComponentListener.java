/* Stand-in for the vendor's thunderheadeng.gui library (not available): ComponentAdapter base for anonymous listeners. */
package thunderheadeng.gui;

import java.awt.event.ComponentAdapter;

public abstract class AbstractComponentListener extends ComponentAdapter {
}
