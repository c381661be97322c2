/*
 * Starts the program through TestApp and checks the result. The main frame must be showing, with a
 * title beginning with Version.BASE_TITLE and seven menus in a fixed order. The frame must hold
 * the 3D view and the tree, and the activation dialog must be modal and owned by that frame.
 */
package merlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import merlin.gui.ActivationDlg;

/** The program starts: its window with menus, tree and 3D view, behind the refused licence. */
class MerlinAppTest {

    @Test
    void startsWithMainWindowBehindTheLicenceCheck() {
        MerlinApp app = TestApp.get();
        JFrame frame = app.getMainFrame();
        assertTrue(frame.getTitle().startsWith(Version.BASE_TITLE), frame.getTitle());
        // The menu bar is Swing state, so its menu texts are read and copied into a plain list on
        // the event thread before the assertion checks them.
        List<String> menus = TestApp.onEdt(() -> {
            JMenuBar bar = frame.getJMenuBar();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < bar.getMenuCount(); i++) names.add(bar.getMenu(i).getText());
            return names;
        });
        assertEquals(List.of("File", "Edit", "Model", "View", "Simulation", "Results", "Help"), menus);
        assertTrue(SwingUtilities.isDescendingFrom(app.getModelView().getMainPanel(), frame));
        assertTrue(SwingUtilities.isDescendingFrom(app.getTreeView(), frame));
        // findWindow answers null while any modal dialog being shown has not yet entered its event
        // loop, so a non-null result means the activation dialog is fully up.
        ActivationDlg dlg = TestApp.findWindow(ActivationDlg.class, d -> true);
        assertNotNull(dlg);
        assertTrue(dlg.isModal());
        assertSame(frame, dlg.getOwner());
        assertTrue(frame.isShowing());
    }
}
