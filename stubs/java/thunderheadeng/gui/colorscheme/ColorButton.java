/* Stand-in for the vendor's thunderheadeng.gui.colorscheme library (not available): button showing a colour swatch; clicking opens a colour chooser and notifies observers of the new colour. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.Modifiable;

/** Style 1: the button's text is shown only while there is no colour (null = e.g. "multiple values"). */
public class ColorButton extends JButton implements Modifiable {
    private static final long serialVersionUID = 1L;

    private static final class Notifier extends Observable {
        void fire(Object arg) {
            setChanged();
            notifyObservers(arg);
        }
    }

    private final Notifier d_notifier = new Notifier();
    private final int d_style;
    private Color d_color;
    private String d_text = "";
    private boolean d_modified = false;

    public ColorButton() {
        this(0);
    }

    public ColorButton(int style) {
        d_style = style;
        setIcon(new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                if (d_color == null) {
                    return;
                }
                g.setColor(d_color);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
            }

            @Override
            public int getIconWidth() {
                return d_color == null ? 0 : 24;
            }

            @Override
            public int getIconHeight() {
                return 14;
            }
        });
        addActionListener(e -> choose());
        updateText();
    }

    private void choose() {
        Color c = JColorChooser.showDialog(this, "Choose Color", d_color == null ? Color.WHITE : d_color);
        if (c != null && !Objects.equals(c, d_color)) {
            setColor(c);
            d_modified = true;
            d_notifier.fire(c);
        }
    }

    public Color getColor() {
        return d_color;
    }

    public void setColor(Color color) {
        d_color = color;
        updateText();
        repaint();
    }

    @Override
    public void setText(String text) {
        d_text = text == null ? "" : text;
        updateText();
    }

    private void updateText() {
        super.setText(d_style == 1 && d_color != null ? "" : d_text);
    }

    public void addObserver(Observer o) {
        d_notifier.addObserver(o);
    }

    public void deleteObserver(Observer o) {
        d_notifier.deleteObserver(o);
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
