/* Stand-in for the vendor's thunderheadeng.gui library (not available): static Swing helpers: class-path icons and cursors, error boxes, wait-cursor lookup, listener stripping, material swatches. */
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;
import java.awt.image.FilteredImageSource;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;

public class guiUtil {
    /** Variants of a generated icon. */
    public enum ImageFilter {
        NORMAL, DISABLED, SELECTED
    }

    /** Folder of the framework's own icons on the class path. */
    public static final String TECI_GRAPHICS = "thunderheadeng/gui/graphics/";

    protected guiUtil() {
    }

    /** The class-path resource (no leading '/'), or null. */
    public static URL getResource(String name) {
        String n = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL u = cl == null ? null : cl.getResource(n);
        if (u == null) {
            u = guiUtil.class.getClassLoader().getResource(n);
        }
        if (u == null) {
            u = ClassLoader.getSystemResource(n);
        }
        return u;
    }

    /** Loads an icon from the class path; null (and a message) if it is missing. */
    public static ImageIcon loadIcon(String name) {
        return loadIcon(name, -1);
    }

    /** Loads an icon scaled to the given height (-1 = natural size); null if missing. */
    public static ImageIcon loadIcon(String name, int height) {
        URL u = name == null ? null : getResource(name);
        if (u == null) {
            System.err.println("Icon not found on the class path: " + name);
            return null;
        }
        ImageIcon icon = new ImageIcon(u);
        if (height > 0 && icon.getIconHeight() > 0 && icon.getIconHeight() != height) {
            int w = Math.max(1, icon.getIconWidth() * height / icon.getIconHeight());
            icon = new ImageIcon(icon.getImage().getScaledInstance(w, height, Image.SCALE_SMOOTH));
        }
        return icon;
    }

    /** Loads one of the framework's icons (thunderheadeng/gui/graphics/name). */
    public static ImageIcon loadTeciIcon(String name) {
        return loadIcon(TECI_GRAPHICS + name);
    }

    /** A custom cursor from a class-path image (the default cursor if it can't be made). */
    public static Cursor createCursor(String desc, String classpathName, int hotX, int hotY) {
        ImageIcon icon = loadIcon(classpathName);
        if (icon == null) {
            return Cursor.getDefaultCursor();
        }
        try {
            return Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), new Point(hotX, hotY), desc);
        }
        catch (RuntimeException e) {
            return Cursor.getDefaultCursor();
        }
    }

    public static String formatError(String message, Throwable t) {
        if (t == null) {
            return message;
        }
        String detail = t.getLocalizedMessage();
        return message + "\n" + (detail == null || detail.isEmpty() ? t.getClass().getSimpleName() : detail);
    }

    /** Prints the exception and shows an error message box. */
    public static void showError(Component parent, String title, String message, Throwable t) {
        if (t != null) {
            t.printStackTrace();
        }
        JOptionPane.showMessageDialog(parent, formatError(message, t), title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showError(Application app, String title, String message, Throwable t) {
        showError(app == null ? null : app.getActiveFrame(), title, message, t);
    }

    /** The wait-cursor manager of the component's window (null for null or a window-less component). */
    public static WaitCursorMgr getWaitMgr(Component c) {
        if (c == null) {
            return null;
        }
        Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
        return WaitCursorMgr.get(w);
    }

    /** Removes the combo box's action and item listeners until restore() is called. */
    public static IListenerStripper stripListeners(JComboBox<?> cb) {
        ActionListener[] als = cb.getActionListeners();
        ItemListener[] ils = cb.getItemListeners();
        for (ActionListener l : als) {
            cb.removeActionListener(l);
        }
        for (ItemListener l : ils) {
            cb.removeItemListener(l);
        }
        return () -> {
            for (ActionListener l : als) {
                cb.addActionListener(l);
            }
            for (ItemListener l : ils) {
                cb.addItemListener(l);
            }
        };
    }

    /** Shows a swatch of the material as the button's icon. */
    public static void initButton(AbstractButton b, IMaterial m, int w, int h) {
        Icon[] icons = getIcons(m, w, h, 0, ImageFilter.NORMAL);
        b.setIcon(icons[0]);
        b.setDisabledIcon(icons[1]);
    }

    /** {normal, disabled} swatch icons of the material (filter applies to the first). */
    public static Icon[] getIcons(IMaterial m, int w, int h, int flags, ImageFilter filter) {
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        drawMaterial(g, m, 0, 0, w, h);
        if (m != null) {
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, w - 1, h - 1);
        }
        g.dispose();
        Image disabled = GrayFilter.createDisabledImage(img);
        Image normal = img;
        if (filter == ImageFilter.DISABLED) {
            normal = disabled;
        }
        else if (filter == ImageFilter.SELECTED) {
            normal = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(img.getSource(), new RGBImageFilter() {
                @Override
                public int filterRGB(int x, int y, int rgb) {
                    return (rgb & 0xff000000) | ((rgb & 0xfefefe) >> 1) | 0x000040;
                }
            }));
        }
        return new Icon[] { new ImageIcon(normal), new ImageIcon(disabled) };
    }

    /** Fills the graphics' clip (or the component) with the material swatch. */
    public static void paintComponent(Component c, Graphics g, IMaterial m) {
        if (g == null) {
            return;
        }
        Rectangle r = g.getClipBounds();
        if (r == null) {
            r = new Rectangle(0, 0, c.getWidth(), c.getHeight());
        }
        drawMaterial(g, m, r.x, r.y, r.width, r.height);
    }

    private static void drawMaterial(Graphics g, IMaterial m, int x, int y, int w, int h) {
        if (m == null || w <= 0 || h <= 0) {
            return;
        }
        IMatAttrs a = m.getAttributes();
        Color col = a == null ? null : a.getColor(MatChannel.DIFFUSE);
        g.setColor(col != null ? col : Color.LIGHT_GRAY);
        g.fillRect(x, y, w, h);
        try {
            Texture tex = a == null ? null : a.getTexture(MatChannel.DIFFUSE);
            if (tex != null && tex.image != null && tex.image.isValid()) {
                BufferedImage bi = tex.image.toBufferedImage();
                if (bi != null) {
                    g.drawImage(bi, x, y, w, h, null);
                }
            }
        }
        catch (RuntimeException e) {
            // colour only
        }
    }
}
