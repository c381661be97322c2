/* Stand-in for the vendor's thunderheadeng.gui library (not available): small modeless progress dialog that polls a TaskProgress (Cancel cancels the task); begin/end may be called from any thread. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import thunderheadeng.util.TaskProgress;

public class guiProgressMonitor {
    private final Component d_parent;
    private final String d_title;
    private final boolean d_cancellable;
    private final TaskProgress d_progress;
    private JDialog d_dlg;
    private JProgressBar d_bar;
    private JLabel d_msg;
    private Timer d_timer;
    private volatile boolean d_ended = false;

    public guiProgressMonitor(Component parent, String title, boolean cancellable, TaskProgress progress) {
        d_parent = parent;
        d_title = title;
        d_cancellable = cancellable;
        d_progress = progress;
    }

    public void begin() {
        d_ended = false;
        onEdt(this::show);
    }

    /** Closes the dialog (may be called more than once). */
    public void end() {
        d_ended = true;
        onEdt(this::hide);
    }

    private void show() {
        if (d_ended || d_dlg != null) {
            return;
        }
        Window owner = d_parent instanceof Window ? (Window) d_parent : d_parent == null ? null : SwingUtilities.getWindowAncestor(d_parent);
        d_dlg = new JDialog(owner, d_title);
        d_dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel p = new JPanel(new BorderLayout(0, 6));
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        d_msg = new JLabel(" ");
        d_bar = new JProgressBar();
        d_bar.setStringPainted(true);
        p.add(d_msg, BorderLayout.NORTH);
        p.add(d_bar, BorderLayout.CENTER);
        if (d_cancellable) {
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> {
                d_progress.cancel();
                cancel.setEnabled(false);
            });
            JPanel bp = new JPanel();
            bp.add(cancel);
            p.add(bp, BorderLayout.SOUTH);
        }
        d_dlg.setContentPane(p);
        d_dlg.setSize(360, d_cancellable ? 140 : 100);
        d_dlg.setLocationRelativeTo(owner);
        d_timer = new Timer(100, e -> poll());
        d_timer.start();
        poll();
        d_dlg.setVisible(true);
    }

    private void poll() {
        if (d_dlg == null) {
            return;
        }
        String m = d_progress.getMessage();
        d_msg.setText(m == null || m.isEmpty() ? " " : m);
        int[] pr = d_progress.getProgress();
        boolean indet = d_progress.isIndeterminate() || pr == null || pr[1] <= 0;
        d_bar.setIndeterminate(indet);
        if (!indet) {
            d_bar.setMaximum(pr[1]);
            d_bar.setValue(Math.min(pr[0], pr[1]));
        }
    }

    private void hide() {
        if (d_timer != null) {
            d_timer.stop();
            d_timer = null;
        }
        if (d_dlg != null) {
            d_dlg.dispose();
            d_dlg = null;
        }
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
