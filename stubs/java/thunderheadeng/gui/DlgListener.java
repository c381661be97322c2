/* Stand-in for the vendor's thunderheadeng.gui library (not available): listener for the buttons of a guiDialog. */
package thunderheadeng.gui;

import java.util.EventListener;

public interface DlgListener extends EventListener {
    void okPressed();

    void applyPressed();

    void resetPressed();

    void cancelPressed();

    void closePressed();

    void helpPressed();
}
