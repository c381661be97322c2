/* Stand-in for the vendor's thunderheadeng.gui library (not available): check box with an optional third, indeterminate state (2 = "multiple values"). */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ItemEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/** States: 0 = unchecked, 1 = checked, 2 = indeterminate (only in mode 1). Mode 0 = two states, mode 1 = three states. */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable {
    private static final long serialVersionUID = 1L;

    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;
    public static final int INDETERMINATE = 2;

    private boolean d_modified = false;
    private boolean d_indeterminate = false;
    private int d_mode = 0;

    public guiMultiStateCheckBox(String text) {
        this(text, false);
    }

    public guiMultiStateCheckBox(String text, boolean selected) {
        super(text, selected);
        addActionListener(e -> d_modified = true);
        Icon base = UIManager.getIcon("CheckBox.icon");
        if (base != null) {
            setIcon(new Icon() {
                @Override
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    base.paintIcon(c, g, x, y);
                    if (d_indeterminate) {
                        int w = getIconWidth(), h = getIconHeight();
                        g.setColor(isEnabled() ? Color.DARK_GRAY : Color.GRAY);
                        g.fillRect(x + w / 4, y + h / 2 - 1, w / 2, 3);
                    }
                }

                @Override
                public int getIconWidth() {
                    return base.getIconWidth();
                }

                @Override
                public int getIconHeight() {
                    return base.getIconHeight();
                }
            });
        }
    }

    public void setMode(int mode) {
        d_mode = mode;
        if (mode == 0 && d_indeterminate) {
            d_indeterminate = false;
            repaint();
        }
    }

    public int getMode() {
        return d_mode;
    }

    public int getState() {
        return d_indeterminate ? INDETERMINATE : isSelected() ? CHECKED : UNCHECKED;
    }

    public void setState(int state) {
        if (state == INDETERMINATE) {
            d_indeterminate = false;
            setSelected(false);
            d_indeterminate = true;
        }
        else {
            d_indeterminate = false;
            setSelected(state == CHECKED);
        }
        repaint();
    }

    @Override
    public void setSelected(boolean b) {
        d_indeterminate = false;
        super.setSelected(b);
        repaint();
    }

    /** A real selection change (e.g. the user's click) ends the indeterminate state before listeners run;
     *  a click (the button is armed while it changes) marks the box modified before the item listeners run. */
    @Override
    protected void fireItemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED || e.getStateChange() == ItemEvent.DESELECTED) {
            if (getModel().isArmed())
                d_modified = true;
            if (d_indeterminate) {
                d_indeterminate = false;
                repaint();
            }
            if (getModel().isArmed()) {
                d_modified = true;
            }
        }
        super.fireItemStateChanged(e);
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
