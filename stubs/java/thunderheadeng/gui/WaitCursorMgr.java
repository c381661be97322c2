/* Stand-in for the vendor's thunderheadeng.gui library (not available): nesting wait-cursor state of one window (cursor plus an input-blocking glass pane). */
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

public class WaitCursorMgr {
    private final Window d_window;
    private int d_count = 0;
    private JComponent d_glass;
    private Component d_oldGlass;

    private static final Map<Window, WaitCursorMgr> s_mgrs = new WeakHashMap<>();

    public WaitCursorMgr(Window window) {
        d_window = window;
    }

    /** The shared manager of a window (null for null). */
    public static synchronized WaitCursorMgr get(Window window) {
        return window == null ? null : s_mgrs.computeIfAbsent(window, WaitCursorMgr::new);
    }

    public Window getWindow() {
        return d_window;
    }

    public synchronized boolean isWaiting() {
        return d_count > 0;
    }

    /** Starts (or nests) the wait cursor; blockInput also swallows mouse input on the window. */
    public void beginWaitCursor(boolean blockInput) {
        boolean first;
        synchronized (this) {
            first = d_count++ == 0;
        }
        if (first) {
            onEdt(() -> show(blockInput));
        }
    }

    public void endWaitCursor() {
        boolean last;
        synchronized (this) {
            if (d_count == 0) {
                return;
            }
            last = --d_count == 0;
        }
        if (last) {
            onEdt(this::hide);
        }
    }

    private void show(boolean blockInput) {
        if (!isWaiting()) {
            return;
        }
        Cursor wait = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        if (d_window instanceof RootPaneContainer && blockInput && d_glass == null) {
            RootPaneContainer rpc = (RootPaneContainer) d_window;
            d_oldGlass = rpc.getGlassPane();
            d_glass = new JPanel();
            d_glass.setOpaque(false);
            d_glass.addMouseListener(new MouseAdapter() {});
            d_glass.setCursor(wait);
            rpc.setGlassPane(d_glass);
            d_glass.setVisible(true);
        }
        d_window.setCursor(wait);
    }

    private void hide() {
        if (isWaiting()) {
            return;
        }
        if (d_glass != null && d_window instanceof RootPaneContainer) {
            d_glass.setVisible(false);
            ((RootPaneContainer) d_window).setGlassPane(d_oldGlass);
            d_glass = null;
            d_oldGlass = null;
        }
        d_window.setCursor(Cursor.getDefaultCursor());
    }

    private static void onEdt(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
        }
        else {
            EventQueue.invokeLater(r);
        }
    }
}
