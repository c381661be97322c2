/* Stand-in for the vendor's thunderheadeng.gui library (not available): button running its first action, with an arrow part that pops up all the actions. */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class DropDownButton extends JButton {
    private static final long serialVersionUID = 1L;

    private static final int ARROW = 10;

    private final Action[] d_actions;

    public DropDownButton(Action[] actions) {
        super(actions.length > 0 ? actions[0] : null);
        d_actions = actions.clone();
        Insets m = getMargin();
        setMargin(new Insets(m.top, m.left, m.bottom, m.right + ARROW));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled() && e.getX() >= getWidth() - ARROW - 4) {
                    getModel().setArmed(false);
                    getModel().setPressed(false);
                    showMenu();
                    e.consume();
                }
            }
        });
    }

    public Action[] getActions() {
        return d_actions.clone();
    }

    public void showMenu() {
        JPopupMenu menu = new JPopupMenu();
        for (Action a : d_actions) {
            menu.add(a);
        }
        menu.show(this, 0, getHeight());
    }

    @Override
    protected void fireActionPerformed(java.awt.event.ActionEvent event) {
        java.awt.Point p = getMousePosition();
        if (p != null && p.x >= getWidth() - ARROW - 4) {
            return;
        }
        super.fireActionPerformed(event);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int x = getWidth() - ARROW - 2;
        int y = getHeight() / 2 - 1;
        g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
        g.fillPolygon(new int[] { x, x + 6, x + 3 }, new int[] { y, y, y + 3 }, 3);
    }
}
