/* Stand-in for the vendor's thunderheadeng.gui.colorscheme library (not available): set of colour schemes with a current one; notifies listeners and persists schemes in Properties. */
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stored keys: {@code colorscheme.current}, {@code colorscheme.count}, {@code colorscheme.<i>.name}
 * and {@code colorscheme.<i>.<colour key>} = {@code #AARRGGBB}.
 */
public class ColorMgr {
    private static final String PREFIX = "colorscheme.";

    private final List<ColorScheme> d_schemes = new CopyOnWriteArrayList<>();
    private final List<ColorChangedListener> d_listeners = new CopyOnWriteArrayList<>();
    private ColorScheme d_current;

    public ColorMgr() {
    }

    /** Adds a scheme (replacing one of the same name). */
    public void addScheme(ColorScheme scheme) {
        ColorScheme old = getScheme(scheme.getName());
        if (old != null) {
            d_schemes.set(d_schemes.indexOf(old), scheme);
            if (d_current == old) {
                d_current = scheme;
            }
        }
        else {
            d_schemes.add(scheme);
        }
    }

    public void removeScheme(String name) {
        ColorScheme s = getScheme(name);
        if (s != null) {
            d_schemes.remove(s);
        }
    }

    public ColorScheme getScheme(String name) {
        for (ColorScheme s : d_schemes) {
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }

    public List<ColorScheme> getSchemes() {
        return new ArrayList<>(d_schemes);
    }

    public ColorScheme getCurrentColorScheme() {
        return d_current;
    }

    public void setCurrentColorScheme(ColorScheme scheme) {
        d_current = scheme;
        fireColorChanged();
    }

    /** The colour of key in the current scheme (else in the first scheme that has it), or null. */
    public Color getColor(String key) {
        Color c = d_current == null ? null : d_current.getColor(key);
        if (c == null) {
            for (ColorScheme s : d_schemes) {
                c = s.getColor(key);
                if (c != null) {
                    break;
                }
            }
        }
        return c;
    }

    public void addColorChangedListener(ColorChangedListener l) {
        d_listeners.add(l);
    }

    public void removeColorChangedListener(ColorChangedListener l) {
        d_listeners.remove(l);
    }

    public Collection<ColorChangedListener> getListeners() {
        return new ArrayList<>(d_listeners);
    }

    public void fireColorChanged() {
        ColorChangedEvent e = new ColorChangedEvent(this);
        for (ColorChangedListener l : d_listeners) {
            l.colorChanged(e);
        }
    }

    /** Reads the stored schemes (updating those of the same name) and the current scheme. */
    public void load(Properties p) {
        int n;
        try {
            n = Integer.parseInt(p.getProperty(PREFIX + "count", "0"));
        }
        catch (NumberFormatException e) {
            n = 0;
        }
        for (int i = 0; i < n; i++) {
            String pre = PREFIX + i + ".";
            String name = p.getProperty(pre + "name");
            if (name == null) {
                continue;
            }
            ColorScheme s = getScheme(name);
            if (s == null) {
                s = new ColorScheme(name);
                d_schemes.add(s);
            }
            for (String key : p.stringPropertyNames()) {
                if (key.startsWith(pre) && !key.equals(pre + "name")) {
                    try {
                        s.setColor(key.substring(pre.length()), new Color((int) Long.parseLong(p.getProperty(key).replace("#", ""), 16), true));
                    }
                    catch (NumberFormatException e) {
                        // skip a bad entry
                    }
                }
            }
        }
        ColorScheme cur = getScheme(p.getProperty(PREFIX + "current"));
        if (cur != null) {
            d_current = cur;
        }
    }

    /** Writes the schemes and the name of the current one. */
    public void store(Properties p) {
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(PREFIX)) {
                p.remove(key);
            }
        }
        if (d_current != null) {
            p.setProperty(PREFIX + "current", d_current.getName());
        }
        int i = 0;
        for (ColorScheme s : d_schemes) {
            String pre = PREFIX + i + ".";
            p.setProperty(pre + "name", s.getName());
            for (String key : s.getKeys()) {
                Color c = s.getColor(key);
                if (c != null) {
                    p.setProperty(pre + key, String.format("#%08X", c.getRGB()));
                }
            }
            i++;
        }
        p.setProperty(PREFIX + "count", Integer.toString(i));
    }
}
