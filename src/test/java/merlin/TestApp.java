package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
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
        // New keeps the current tool: each test starts, as the program does, with the select tool
        AbstractButton select = viewButton("Select/Edit Objects");
        if (!select.isSelected()) onEdt(() -> select.doClick());
        sync();
        return s_app.getData();
    }

    /** Runs an op the way the program does and waits for it. */
    public static void run(MerlinOp op) {
        get();
        UIHook.run(null, "test", op, 0);
        sync();
    }

    /** Fires a menu or toolbar hook, then waits for what it queued. */
    public static void fire(UIHook hook) {
        get();
        onEdt(() -> hook.actionPerformed(new ActionEvent(s_app.getMainFrame(), ActionEvent.ACTION_PERFORMED, "test")));
        sync();
    }

    /**
     * Waits for the queued ops and the event queue. It waits on a latch, not in UIHook's secondary loop: a
     * loop entered from this thread runs nested on the event thread, and nested above a dialog the op shows,
     * it would keep that dialog's show() from returning once answered.
     */
    public static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        UIHook.run(null, null, new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                done.countDown();
            }
        }, UIHook.RETAIN_MODELESS_OPS | UIHook.SKIP_PROP_COMMIT | UIHook.BACKGROUND);
        try {
            if (!done.await(3, TimeUnit.MINUTES)) {
                StringBuilder sb = new StringBuilder("the program's queued work did not finish; showing windows:");
                for (Window w : Window.getWindows())
                    if (w.isShowing()) sb.append(" [").append(w.getClass().getSimpleName()).append(' ').append(w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "").append(']');
                sb.append("; threads:");
                Thread.getAllStackTraces().forEach((t, stack) -> {
                    sb.append("\n\"").append(t.getName()).append("\" ").append(t.getState());
                    for (int i = 0; i < Math.min(stack.length, 12); i++) sb.append("\n    at ").append(stack[i]);
                });
                throw new AssertionError(sb.toString());
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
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
        long end = System.currentTimeMillis() + 60000;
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

    /**
     * A showing window of the type that passes the test, once every modal dialog being shown is in its event
     * loop: a dialog shown from a worker thread shows a moment before, and closing it then leaves the worker
     * waiting for good.
     */
    public static <T extends Window> T findWindow(Class<T> type, Predicate<T> test) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean entered = false;
            for (StackTraceElement f : stack) {
                if (f.getClassName().equals("java.awt.WaitDispatchSupport") && f.getMethodName().equals("enter")) entered = true;
                else if (f.getClassName().equals("java.awt.Dialog") && f.getMethodName().equals("show")) {
                    if (!entered) return null;
                    entered = false;
                }
            }
        }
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

    /** Waits for an answer thread to end: its dialog was answered. */
    public static void join(Thread t) {
        try {
            t.join(90000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (t.isAlive()) throw new AssertionError("the dialog was answered");
    }

    /**
     * Answers the next file chooser with the file (keeping the name it proposed, when asked), then
     * waits for it to close, so that the next answer can't find this one.
     */
    public static Thread answerChooser(File file, AtomicReference<String> proposed) {
        Thread t = new Thread(() -> {
            AtomicReference<JFileChooser> found = new AtomicReference<>();
            // a chooser can take a while to come up on a loaded machine
            long end = System.currentTimeMillis() + 90000;
            while (found.get() == null && System.currentTimeMillis() < end) {
                onEdt(() -> {
                    Window w = findWindow(Window.class, x -> !(x instanceof ActivationDlg) && find(x, JFileChooser.class, c -> true) != null);
                    if (w != null) found.set(find(w, JFileChooser.class, c -> true));
                });
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (found.get() == null) throw new AssertionError("no file chooser for " + file);
            onEdt(() -> {
                JFileChooser fc = found.get();
                if (proposed != null) proposed.set(fc.getSelectedFile() == null ? null : fc.getSelectedFile().getName());
                fc.setSelectedFile(file);
                fc.approveSelection();
            });
            waitFor(() -> !found.get().isShowing(), "the file chooser to close");
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** A button of the 3D view's toolbars, found by its tooltip. */
    public static AbstractButton viewButton(String tooltip) {
        AbstractButton b = onEdt(() -> find(get().getModelView().getMainPanel(), AbstractButton.class, x -> {
            Action a = x.getAction();
            return a != null && tooltip.equals(a.getValue(Action.SHORT_DESCRIPTION)) || tooltip.equals(x.getToolTipText());
        }));
        if (b == null) throw new AssertionError("no button " + tooltip);
        return b;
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
