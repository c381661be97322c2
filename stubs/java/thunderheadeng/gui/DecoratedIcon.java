/* Stand-in for the vendor's thunderheadeng.gui library (not available): icon drawn with a smaller decorator icon over one corner. */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class DecoratedIcon implements Icon {
    public static final int TOP_LEFT = 0;
    public static final int TOP_RIGHT = 1;
    public static final int BOTTOM_LEFT = 2;
    public static final int BOTTOM_RIGHT = 3;

    private final Icon d_base;
    private final Icon d_decorator;
    private final int d_corner;

    public DecoratedIcon(Icon base, Icon decorator, int corner) {
        d_base = base;
        d_decorator = decorator;
        d_corner = corner;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (d_base != null) {
            d_base.paintIcon(c, g, x, y);
        }
        if (d_decorator != null) {
            int dx = (d_corner == TOP_RIGHT || d_corner == BOTTOM_RIGHT) ? getIconWidth() - d_decorator.getIconWidth() : 0;
            int dy = (d_corner == BOTTOM_LEFT || d_corner == BOTTOM_RIGHT) ? getIconHeight() - d_decorator.getIconHeight() : 0;
            d_decorator.paintIcon(c, g, x + dx, y + dy);
        }
    }

    @Override
    public int getIconWidth() {
        return Math.max(d_base == null ? 0 : d_base.getIconWidth(), d_decorator == null ? 0 : d_decorator.getIconWidth());
    }

    @Override
    public int getIconHeight() {
        return Math.max(d_base == null ? 0 : d_base.getIconHeight(), d_decorator == null ? 0 : d_decorator.getIconHeight());
    }
}
