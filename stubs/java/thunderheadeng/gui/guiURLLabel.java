/* Stand-in for the vendor's thunderheadeng.gui library (not available): label showing a link that opens in the browser when clicked. */
package thunderheadeng.gui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class guiURLLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    private final String d_url;

    public guiURLLabel(String url) {
        super("<html><a href=\"" + url + "\">" + url + "</a></html>");
        d_url = url;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                open();
            }
        });
    }

    public String getURL() {
        return d_url;
    }

    private void open() {
        try {
            String u = d_url.contains("://") || d_url.startsWith("mailto:") ? d_url : "http://" + d_url;
            Desktop.getDesktop().browse(new URI(u));
        }
        catch (Exception | Error e) {
            JOptionPane.showMessageDialog(this, "Could not open " + d_url + ":\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
