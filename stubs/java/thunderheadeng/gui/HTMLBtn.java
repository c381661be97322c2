/* Stand-in for the vendor's thunderheadeng.gui library (not available): flat, link-styled button with HTML text. */
package thunderheadeng.gui;

import java.awt.Cursor;

import javax.swing.JButton;

public class HTMLBtn extends JButton {
    private static final long serialVersionUID = 1L;

    public HTMLBtn(String text) {
        super(text);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setMargin(new java.awt.Insets(0, 0, 0, 0));
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }
}
