/* Stand-in for the vendor's thunderheadeng.gui library (not available): top-level window registered with the Application; closing it calls close(). */
package thunderheadeng.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class guiFrame extends JFrame {
    private static final long serialVersionUID = 1L;

    public guiFrame() {
        this("");
    }

    public guiFrame(String title) {
        super(title);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /** Disposes the window and unregisters it from the application; @return true if closed. */
    public boolean close() {
        dispose();
        Application app = Application.getApp();
        if (app != null) {
            app.removeFrame(this);
        }
        return true;
    }
}
