/* Stand-in for the vendor's thunderheadeng.gui library (not available): status bar: a message area (following a guiStatusMessage) plus extra text panes. */
package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class guiStatusBar extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel d_message = new JLabel(" ");
    private final List<JComponent> d_panes = new ArrayList<>();
    private guiStatusMessage d_status;
    private final ChangeListener d_listener = e -> update();

    public guiStatusBar() {
        super(new GridBagLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        d_message.setBorder(BorderFactory.createEtchedBorder());
        layoutPanes();
    }

    public void setStatusMessage(guiStatusMessage status) {
        if (d_status != null) {
            d_status.removeChangeListener(d_listener);
        }
        d_status = status;
        if (status != null) {
            status.addChangeListener(d_listener);
        }
        update();
    }

    private void update() {
        Runnable r = () -> {
            String m = d_status == null ? "" : d_status.getMessage();
            d_message.setText(m == null || m.isEmpty() ? " " : m);
        };
        if (EventQueue.isDispatchThread()) {
            r.run();
        }
        else {
            EventQueue.invokeLater(r);
        }
    }

    /** Adds a pane of the given preferred width (pixels); @return its index. */
    public int addPane(JComponent comp, double width) {
        comp.setPreferredSize(new Dimension((int) width, comp.getPreferredSize().height));
        if (comp.getBorder() == null) {
            comp.setBorder(BorderFactory.createEtchedBorder());
        }
        d_panes.add(comp);
        layoutPanes();
        return d_panes.size() - 1;
    }

    /** Sets the text of a pane that is a label (or adds nothing otherwise). */
    public void setMessage(int pane, String text) {
        if (pane >= 0 && pane < d_panes.size() && d_panes.get(pane) instanceof JLabel) {
            ((JLabel) d_panes.get(pane)).setText(text);
        }
    }

    public void removePane(int pane) {
        if (pane >= 0 && pane < d_panes.size()) {
            d_panes.remove(pane);
            layoutPanes();
        }
    }

    private void layoutPanes() {
        removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        add(d_message, c);
        c.weightx = 0;
        c.insets = new Insets(0, 4, 0, 0);
        for (JComponent p : d_panes) {
            add(p, c);
        }
        revalidate();
        repaint();
    }
}
