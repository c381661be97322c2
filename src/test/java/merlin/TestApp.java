package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.actions.AMerlinOp;
import merlin.actions.MerlinOp;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.gui.ActivationDlg;

/**
 * The one MerlinApp of the test JVM, started as the program starts and left
 * behind its licence check: the activation dialog stays open while the tests
 * drive the program through its own hooks.
 */
public final class TestApp {
    private static MerlinApp s_app;

    private TestApp() {
    }

    public static synchronized MerlinApp get() {
        if (s_app == null) {
            onEdt(() -> s_app = new MerlinApp(new String[0]));
            waitFor(() -> findWindow(ActivationDlg.class, w -> true) != null, "the activation dialog");
        }
        return s_app;
    }

    /** Starts a new, empty model the way File > New does once nothing is left to save. */
    public static MerlinData fresh() {
        run(new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                New.newModel(app, data);
            }
        });
        return s_app.getData();
    }

    /** Runs an op the way the program does and waits for it. */
    public static void run(MerlinOp op) {
        get();
        UIHook.run(null, "test", op, UIHook.WAIT_FOR_OP);
        sync();
    }

    /** Fires a menu or toolbar hook, then waits for what it queued. */
    public static void fire(UIHook hook) {
        get();
        onEdt(() -> hook.actionPerformed(new ActionEvent(s_app.getMainFrame(), ActionEvent.ACTION_PERFORMED, "test")));
        sync();
    }

    /** Waits for the queued ops and the event queue. */
    public static void sync() {
        UIHook.run(null, null, new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
            }
        }, UIHook.WAIT_FOR_OP | UIHook.RETAIN_MODELESS_OPS | UIHook.SKIP_PROP_COMMIT | UIHook.BACKGROUND);
        onEdt(() -> { });
    }

    public static void onEdt(Runnable r) {
        try {
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else SwingUtilities.invokeAndWait(r);
        } catch (Exception e) {
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    public static <T> T onEdt(Callable<T> c) {
        AtomicReference<T> out = new AtomicReference<>();
        onEdt(() -> {
            try {
                out.set(c.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return out.get();
    }

    public static void waitFor(Callable<Boolean> cond, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(onEdt(cond))) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static <T extends Window> T findWindow(Class<T> type, Predicate<T> test) {
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) return type.cast(w);
        }
        return null;
    }

    /**
     * Answers the next dialog of the given type when it shows, on another
     * thread, so that an op that waits for the dialog can go on.
     */
    public static <T extends Window> Thread answer(Class<T> type, Consumer<T> answer) {
        Thread t = new Thread(() -> {
            AtomicReference<T> found = new AtomicReference<>();
            waitFor(() -> {
                found.set(findWindow(type, w -> !(w instanceof ActivationDlg)));
                return found.get() != null;
            }, type.getSimpleName());
            onEdt(() -> answer.accept(found.get()));
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Closes a JOptionPane dialog with the given answer (e.g. JOptionPane.YES_OPTION). */
    public static void choose(Window dialog, Object value) {
        JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
        pane.setValue(value);
    }

    /** Clicks the button with the given text. */
    public static void click(Container root, String text) {
        find(root, AbstractButton.class, b -> text.equals(b.getText())).doClick();
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T t = find((Container) c, type, test);
                if (t != null) return t;
            }
        }
        return null;
    }
}
