/* Stand-in for the vendor's thunderheadeng.gui library (not available): asks the user to pick an option with a dialog over a component. */
package thunderheadeng.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

import thunderheadeng.util.IResponder;

public class guiResponder implements IResponder<String> {
    private final Component d_parent;

    public guiResponder(Component parent) {
        d_parent = parent;
    }

    /** @return the chosen option, or null if the dialog was closed. */
    @Override
    public String getResponse(String title, String message, String defaultOption, String[] options) {
        int i = JOptionPane.showOptionDialog(d_parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                options, defaultOption);
        return i < 0 || options == null || i >= options.length ? null : options[i];
    }
}
