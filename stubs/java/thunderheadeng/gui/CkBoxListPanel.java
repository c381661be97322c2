/* Stand-in for the vendor's thunderheadeng.gui library (not available): scrollable list of check boxes; observers get an EvtMessage for every row that gets checked or unchecked. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class CkBoxListPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /** type 0 = row checked, 1 = row unchecked. */
    public static class EvtMessage {
        public int type;
        public int row;

        public EvtMessage(int type, int row) {
            this.type = type;
            this.row = row;
        }
    }

    private static final class Notifier extends Observable {
        void fire(Object arg) {
            setChanged();
            notifyObservers(arg);
        }
    }

    private final Notifier d_notifier = new Notifier();
    private final JPanel d_rows = new JPanel();
    private final List<JCheckBox> d_boxes = new ArrayList<>();

    public CkBoxListPanel() {
        super(new BorderLayout());
        d_rows.setLayout(new BoxLayout(d_rows, BoxLayout.Y_AXIS));
        d_rows.setBackground(Color.WHITE);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setBackground(Color.WHITE);
        holder.add(d_rows, BorderLayout.NORTH);
        add(new JScrollPane(holder), BorderLayout.CENTER);
    }

    public void addObserver(Observer o) {
        d_notifier.addObserver(o);
    }

    public void deleteObserver(Observer o) {
        d_notifier.deleteObserver(o);
    }

    /** Replaces the rows (all unchecked; no events). */
    public void setItems(Object[] items) {
        d_rows.removeAll();
        d_boxes.clear();
        for (int i = 0; i < items.length; i++) {
            JCheckBox cb = new JCheckBox(String.valueOf(items[i]));
            cb.setOpaque(false);
            int row = i;
            cb.addActionListener(e -> d_notifier.fire(new EvtMessage(cb.isSelected() ? 0 : 1, row)));
            d_boxes.add(cb);
            d_rows.add(cb);
        }
        d_rows.add(Box.createVerticalGlue());
        revalidate();
        repaint();
    }

    public int getItemCount() {
        return d_boxes.size();
    }

    public boolean isSelected(int row) {
        return row >= 0 && row < d_boxes.size() && d_boxes.get(row).isSelected();
    }

    public void setSelected(int row, boolean selected) {
        if (row < 0 || row >= d_boxes.size()) {
            return;
        }
        JCheckBox cb = d_boxes.get(row);
        if (cb.isSelected() != selected) {
            cb.setSelected(selected);
            d_notifier.fire(new EvtMessage(selected ? 0 : 1, row));
        }
    }

    public void setSelectedAll(boolean selected) {
        for (int i = 0; i < d_boxes.size(); i++) {
            setSelected(i, selected);
        }
    }
}
