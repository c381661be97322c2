/* Stand-in for the vendor's thunderheadeng.gui library (not available): file chooser. */
package thunderheadeng.gui;

import javax.swing.JFileChooser;

public class guiFileChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    public guiFileChooser() {
    }
}
