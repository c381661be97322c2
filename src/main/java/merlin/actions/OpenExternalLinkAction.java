/*
 * Opens the first of several candidate targets that the desktop can handle, either as a local file
 * or as a URI in the default browser. The targets are tried in the order given, and the loop stops
 * at the first success. If every attempt fails, the first exception is printed and shown in an
 * error dialog over the main frame, with the dialog work passed to the data object's ui method.
 * With no targets nothing is opened and no dialog appears.
 */
package merlin.actions;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;

public class OpenExternalLinkAction extends AMerlinOp {
    public static enum Type { URL, FILE }
    private final Type d_type;
    private final Collection<String> d_targets;

    public OpenExternalLinkAction(Type type, String...targets) {
        d_type = type;
        d_targets = Arrays.asList(targets);
    }

    @Override
    public void run(final MerlinApp app, MerlinData dStateData) {
        // Held in a one-element array so the anonymous Runnable below can read the error while the
        // variable itself stays final.
        final Exception[] oError = {null};


        for(String sTarget : d_targets) {
            try {
                if(d_type == Type.FILE) {
                    Desktop.getDesktop().open(new File(sTarget));
                } else {
                    Desktop.getDesktop().browse(URI.create(sTarget));
                }
                System.out.println("Opened " + sTarget);
                // A later success clears an earlier failure, so no dialog is shown when any target
                // opened.
                oError[0] = null;
                break;
            } catch (Exception e) {
                // Only the first failure is kept: if targets A and B both fail, A's exception is
                // the one reported.
                if(oError[0] == null) {
                    oError[0] = e;
                }
            }
        }

        if(oError[0] != null) {
            dStateData.ui(new Runnable() {
                @Override
                public void run() {
                    JFrame oFrame = app.getMainFrame();
                    oError[0].printStackTrace();
                    JOptionPane.showMessageDialog(oFrame, oError[0].getLocalizedMessage(),
                                                  Intl.intl("Error Opening Link"),
                                                  JOptionPane.ERROR_MESSAGE);
                }
            });
        }
    }
}
