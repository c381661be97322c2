/* Stand-in for the vendor's thunderheadeng.gui library (not available): dialog with a content pane above a button bar built from button flags, modal loop and listeners. */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Button flags (also the result of {@link #doModal()}): 1 = OK, 2 = Apply, 4 = Reset, 8 = Cancel,
 * 16 = Close, 32 = Help. OK and Apply first call {@code validateData(true, true)} and do nothing if it
 * fails; OK, Cancel and Close hide the dialog after notifying the listeners.
 */
public class guiDialog extends JDialog implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    public static final int OK = 1;
    public static final int APPLY = 2;
    public static final int RESET = 4;
    public static final int CANCEL = 8;
    public static final int CLOSE = 16;
    public static final int HELP = 32;

    private static final int[] ORDER = { OK, CANCEL, APPLY, RESET, CLOSE, HELP };

    /** Flag of the button that closed the dialog. */
    protected int d_status = CANCEL;
    /** Window listener that treats closing the window as Cancel (or Close). */
    protected WindowListener d_cancelListener;

    private final int d_flags;
    private final guiPanel d_dialogPane = new guiPanel(new BorderLayout());
    private final guiPanel d_buttonPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
    private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
    private final List<DlgListener> d_listeners = new CopyOnWriteArrayList<>();
    private final WaitCursorMgr d_waitMgr = WaitCursorMgr.get(this);
    private boolean d_modified = false;
    private boolean d_placed = false;

    public guiDialog(Window owner, String title, int buttons) {
        super(owner, title, ModalityType.MODELESS);
        d_flags = buttons;
        d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));
        d_buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        cp.add(d_dialogPane, BorderLayout.CENTER);
        cp.add(d_buttonPanel, BorderLayout.SOUTH);
        for (int flag : ORDER) {
            if ((buttons & flag) != 0) {
                d_buttonPanel.add(getButton(flag));
            }
        }
        JButton def = d_buttons.containsKey(OK) ? d_buttons.get(OK) : d_buttons.get(CLOSE);
        if (def != null) {
            getRootPane().setDefaultButton(def);
        }
        getRootPane().registerKeyboardAction(e -> buttonPressed(closeFlag()), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        d_cancelListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                buttonPressed(closeFlag());
            }
        };
        addWindowListener(d_cancelListener);
    }

    private int closeFlag() {
        if ((d_flags & CANCEL) != 0) {
            return CANCEL;
        }
        return (d_flags & CLOSE) != 0 ? CLOSE : CANCEL;
    }

    /** The content area above the button bar. */
    public guiPanel getDialogPane() {
        return d_dialogPane;
    }

    public guiPanel getButtonPanel() {
        return d_buttonPanel;
    }

    /** The button for a flag (created on first request if the dialog was built without it). */
    public JButton getButton(int flag) {
        JButton b = d_buttons.get(flag);
        if (b == null) {
            b = new JButton(buttonText(flag));
            b.addActionListener(e -> buttonPressed(flag));
            d_buttons.put(flag, b);
        }
        return b;
    }

    private static String buttonText(int flag) {
        switch (flag) {
        case OK:
            return "OK";
        case APPLY:
            return "Apply";
        case RESET:
            return "Reset";
        case CANCEL:
            return "Cancel";
        case CLOSE:
            return "Close";
        case HELP:
            return "Help";
        default:
            return "Button " + flag;
        }
    }

    /** Replaces the contents of the button bar. */
    public void setButtons(JComponent... buttons) {
        d_buttonPanel.removeAll();
        for (JComponent b : buttons) {
            d_buttonPanel.add(b);
        }
        d_buttonPanel.revalidate();
        d_buttonPanel.repaint();
    }

    /** Runs the action of a button: validate (OK/Apply), record, notify, hide (OK/Cancel/Close). */
    protected void buttonPressed(int flag) {
        if ((flag == OK || flag == APPLY) && !validateData(true, true)) {
            return;
        }
        d_status = flag;
        fireButtonPressed(flag);
        if (flag == OK || flag == CANCEL || flag == CLOSE) {
            setVisible(false);
        }
    }

    public void addDlgListener(DlgListener l) {
        d_listeners.add(l);
    }

    public void removeDlgListener(DlgListener l) {
        d_listeners.remove(l);
    }

    protected void fireButtonPressed(int flag) {
        for (DlgListener l : d_listeners) {
            switch (flag) {
            case OK:
                l.okPressed();
                break;
            case APPLY:
                l.applyPressed();
                break;
            case RESET:
                l.resetPressed();
                break;
            case CANCEL:
                l.cancelPressed();
                break;
            case CLOSE:
                l.closePressed();
                break;
            case HELP:
                l.helpPressed();
                break;
            default:
                break;
            }
        }
    }

    private void place() {
        if (getWidth() == 0 || getHeight() == 0) {
            pack();
        }
        if (!d_placed) {
            setLocationRelativeTo(getOwner());
            d_placed = true;
        }
    }

    /** Shows the dialog modally; @return the flag of the button that closed it (8 = Cancel if closed otherwise). */
    public int doModal() {
        d_status = CANCEL;
        place();
        setModalityType(ModalityType.APPLICATION_MODAL);
        setVisible(true);
        return d_status;
    }

    public void doModeless() {
        d_status = CANCEL;
        place();
        setModalityType(ModalityType.MODELESS);
        setVisible(true);
    }

    @Override
    public boolean isModified() {
        return d_modified || guiPanel.isModified(getContentPane());
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        if (!modified) {
            guiPanel.setModified(getContentPane(), false);
        }
    }

    @Override
    public boolean validateData(boolean showMessages, boolean focusOrFix) {
        return guiPanel.validateData(getContentPane(), showMessages, focusOrFix);
    }

    public void showMessageBox(String message) {
        JOptionPane.showMessageDialog(this, message, getTitle(), JOptionPane.WARNING_MESSAGE);
    }

    public static void showInvalidEntryMessage(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    /** Moves the keyboard focus to the first text entry of the dialog pane (after pending events). */
    public void requestFocusHack() {
        SwingUtilities.invokeLater(() -> {
            Component c = firstFocusable(d_dialogPane, true);
            if (c == null) {
                c = firstFocusable(d_dialogPane, false);
            }
            if (c != null) {
                c.requestFocusInWindow();
                if (c instanceof JTextComponent) {
                    ((JTextComponent) c).selectAll();
                }
            }
        });
    }

    private static Component firstFocusable(Container p, boolean textOnly) {
        for (Component c : p.getComponents()) {
            if (!c.isVisible() || !c.isEnabled()) {
                continue;
            }
            if (c.isFocusable() && (!textOnly || c instanceof JTextComponent) && !(c instanceof Container && ((Container) c).getComponentCount() > 0 && !(c instanceof JTextComponent))) {
                return c;
            }
            if (c instanceof Container) {
                Component f = firstFocusable((Container) c, textOnly);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    public void beginWaitCursor() {
        d_waitMgr.beginWaitCursor(true);
    }

    public void endWaitCursor() {
        d_waitMgr.endWaitCursor();
    }
}
