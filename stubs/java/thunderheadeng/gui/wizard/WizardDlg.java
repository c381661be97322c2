/* Stand-in for the vendor's thunderheadeng.gui.wizard library (not available): dialog stepping through a chain of AWizardCards with Back/Next/Finish/Cancel. */
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import thunderheadeng.gui.guiDialog;

/** doModal() returns 1 when finished, 8 when cancelled. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class WizardDlg<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final String d_subTitle;
    private final JLabel d_header = new JLabel();
    private final JPanel d_cardArea = new JPanel(new BorderLayout());
    private final JButton d_back = new JButton("< Back");
    private final JButton d_next = new JButton("Next >");
    private final JButton d_finish = new JButton("Finish");
    private final JButton d_cancel = new JButton("Cancel");
    private final Deque<AWizardCard> d_history = new ArrayDeque<>();
    private final List<AWizardCard> d_visited = new ArrayList<>();
    private AWizardCard d_current;
    private T d_data;

    public WizardDlg(JFrame owner, String title, String subTitle, AWizardCard<? extends T> first) {
        super(owner, title, 0);
        d_subTitle = subTitle;
        d_header.setFont(d_header.getFont().deriveFont(Font.BOLD));
        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
        top.add(d_header, BorderLayout.CENTER);
        top.add(new JSeparator(), BorderLayout.SOUTH);
        getDialogPane().setLayout(new BorderLayout());
        getDialogPane().add(top, BorderLayout.NORTH);
        getDialogPane().add(d_cardArea, BorderLayout.CENTER);
        setButtons(d_back, d_next, d_finish, d_cancel);
        d_back.addActionListener(e -> back());
        d_next.addActionListener(e -> next());
        d_finish.addActionListener(e -> finish());
        d_cancel.addActionListener(e -> buttonPressed(CANCEL));
        getRootPane().setDefaultButton(d_next);
        d_current = first;
        setResizable(true);
    }

    /** Sets the data the cards edit and shows the first card. */
    public void init(T data) {
        d_data = data;
        show(d_current);
    }

    public T getData() {
        return d_data;
    }

    private void show(AWizardCard card) {
        if (d_current != null) {
            d_current.d_changeListener = null;
        }
        d_current = card;
        if (!d_visited.contains(card)) {
            d_visited.add(card);
        }
        d_cardArea.removeAll();
        d_cardArea.add(card, BorderLayout.CENTER);
        card.d_changeListener = this::update;
        card.initFrom(d_data);
        update();
        Dimension want = getPreferredSize();
        if (getWidth() < want.width || getHeight() < want.height) {
            setSize(Math.max(getWidth(), want.width), Math.max(getHeight(), want.height));
        }
        d_cardArea.revalidate();
        d_cardArea.repaint();
    }

    private void update() {
        AWizardCard c = d_current;
        if (c == null) {
            return;
        }
        StringBuilder h = new StringBuilder(d_subTitle == null ? "" : d_subTitle);
        String t = c.getSubTitle() != null && !c.getSubTitle().isEmpty() ? c.getSubTitle() : c.getTitle();
        if (t != null && !t.isEmpty()) {
            h.append(h.length() > 0 ? " - " : "").append(t);
        }
        d_header.setText(h.toString());
        d_back.setEnabled(!d_history.isEmpty() && c.isActionEnabled(d_data, AWizardCard.ACTION_BACK));
        d_next.setEnabled(c.isActionEnabled(d_data, AWizardCard.ACTION_NEXT));
        d_finish.setEnabled(c.isActionEnabled(d_data, AWizardCard.ACTION_FINISH));
        d_cancel.setEnabled(c.isActionEnabled(d_data, AWizardCard.ACTION_CANCEL));
        getRootPane().setDefaultButton(d_finish.isEnabled() ? d_finish : d_next);
    }

    private void next() {
        if (!d_current.validateData(true, true)) {
            return;
        }
        d_current.saveTo(d_data);
        AWizardCard n = d_current.getNext();
        if (n != null) {
            d_history.push(d_current);
            show(n);
        }
    }

    private void back() {
        if (!d_history.isEmpty()) {
            d_current.saveTo(d_data);
            show(d_history.pop());
        }
    }

    private void finish() {
        if (!d_current.validateData(true, true)) {
            return;
        }
        d_current.saveTo(d_data);
        d_status = OK;
        fireButtonPressed(OK);
        setVisible(false);
    }

    @Override
    protected void buttonPressed(int flag) {
        if (flag == CANCEL || flag == CLOSE) {
            if (d_current != null && !d_current.isActionEnabled(d_data, AWizardCard.ACTION_CANCEL)) {
                return;
            }
            for (AWizardCard c : d_visited) {
                c.cancel();
            }
        }
        super.buttonPressed(flag);
    }

    @Override
    public boolean validateData(boolean showMessages, boolean focusOrFix) {
        return d_current == null || d_current.validateData(showMessages, focusOrFix);
    }
}
