/*
 * Action that starts in-place editing of one object's tree node. When triggered, it finds the
 * object's path in the tree model under a data read lock and starts editing there; if the object
 * has no path, nothing happens.
 */
package merlin.treeview.actions;

import java.awt.event.ActionEvent;

import javax.swing.tree.TreePath;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.treeview.Model;
import merlin.treeview.TreeView;

import thunderheadeng.gui.guiAction;

/** Begins the inline rename of the specified object in the specified treeView.
**/
public class BeginRename extends guiAction {
    private final TreeView d_treeView;
    private final IMerlinObj d_obj;

    public BeginRename(final TreeView treeView, final IMerlinObj obj) {
        super(Intl.intl("Rename"));
        d_treeView = treeView;
        d_obj = obj;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MerlinData md = MerlinApp.getApp().getData();
        // Holds the read lock while the model maps the object to a path, so the data cannot change
        // during the lookup.
        MerlinApp.getApp().getData().beginRead();
        try {
            TreePath tp = ((Model)d_treeView.getModel()).getPath(d_obj);
            // A null path means the object is not shown in this tree, so no editor is opened.
            if (tp != null) {
                d_treeView.startEditingAtPath(tp);
            }
        } finally {
            // Releases the lock through the same data reference, even if the lookup throws.
            md.endRead();
        }
    }
}
