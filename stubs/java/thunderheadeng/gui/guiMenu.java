/* Stand-in for the vendor's thunderheadeng.gui library (not available): menu whose title marks its mnemonic with '&'. */
package thunderheadeng.gui;

import javax.swing.JMenu;

public class guiMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    public guiMenu(String title) {
        int amp = title.indexOf('&');
        if (amp >= 0 && amp + 1 < title.length()) {
            char m = title.charAt(amp + 1);
            setText(title.substring(0, amp) + title.substring(amp + 1));
            setMnemonic(Character.toUpperCase(m));
            setDisplayedMnemonicIndex(amp);
        }
        else {
            setText(title.replace("&", ""));
        }
    }
}
