/* Stand-in for the vendor's thunderheadeng.gui library (not available): source of context menus for a ContextMenuListener. */
package thunderheadeng.gui;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public interface ContextMenuModel {
    /** @return the menu to show for this mouse event, or null for none. */
    JPopupMenu getContextMenu(MouseEvent e);
}
