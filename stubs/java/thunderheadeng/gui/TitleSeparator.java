/* Stand-in for the vendor's thunderheadeng.gui library (not available): section title followed by a horizontal line. */
package thunderheadeng.gui;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class TitleSeparator extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel d_label;

    public TitleSeparator(String title) {
        super(new GridBagLayout());
        d_label = new JLabel(title);
        d_label.setFont(d_label.getFont().deriveFont(Font.BOLD));
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        add(d_label, c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(0, 4, 0, 0);
        add(new JSeparator(), c);
    }

    public void setTitle(String title) {
        d_label.setText(title);
    }
}
