/* Stand-in for the vendor's thunderheadeng.gui library (not available): mouse listener that shows a ContextMenuModel's popup on the platform popup trigger. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class ContextMenuListener extends MouseAdapter {
    private final ContextMenuModel d_model;

    public ContextMenuListener(ContextMenuModel model) {
        d_model = model;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        maybeShow(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        maybeShow(e);
    }

    private void maybeShow(MouseEvent e) {
        if (!e.isPopupTrigger() || !(e.getSource() instanceof Component)) {
            return;
        }
        JPopupMenu menu = d_model.getContextMenu(e);
        if (menu != null) {
            menu.show((Component) e.getSource(), e.getX(), e.getY());
        }
    }
}
