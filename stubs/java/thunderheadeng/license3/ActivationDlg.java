/* Stand-in for the vendor's thunderheadeng.license3 library (not available): the licence activation dialog.
   Activation is not available in this build: the modal dialog only says so and never activates. */
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import thunderheadeng.util.TeciProps;

public class ActivationDlg extends JDialog {
    private static final long serialVersionUID = 1L;

    public ActivationDlg(JFrame owner, LicenseManager lm, String product, Icon icon, TeciProps prefs,
            TeciProps.Prop<String> dirProp, TeciProps.Prop<String> serverProp, Color accent) {
        super(owner, product + " License", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JLabel title = new JLabel(product + " License", icon, JLabel.LEFT);
        title.setOpaque(accent != null);
        if (accent != null) {
            title.setBackground(accent);
        }
        title.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        JLabel text = new JLabel("<html>" + lm.getDescription()
                + "<br><br>Licence activation is not available in this build.</html>");
        text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        getContentPane().add(title, BorderLayout.NORTH);
        getContentPane().add(text, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(close);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Shows the dialog until it is closed. @return 0: never activated (1 would mean activated). */
    public int doModal() {
        setVisible(true);
        return 0;
    }
}
