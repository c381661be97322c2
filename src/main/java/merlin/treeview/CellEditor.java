/*
 * Swing editor for renaming objects in the TreeView. The editing text and icon come from the
 * object's TVEntryPoint. Editing is allowed only for a single selected node whose entry point
 * permits a rename. Every model query runs between beginRead and endRead, and the finally blocks
 * release the lock even when a query throws.
 */
package merlin.treeview;

import java.awt.Component;
import java.util.Collection;
import java.util.EventObject;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.TreeCellEditor;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Provides support for editing cells in merlin's {@link TreeView}.
 */
public class CellEditor extends DefaultTreeCellEditor implements
                                                      TreeCellEditor {
    /**
     * Model that is read-locked around every entry point query.
     */
    private final MerlinData d_data;

    public CellEditor(MerlinData data, TreeView tree, CellRenderer renderer) {
        super(tree, renderer);
        d_data = data;
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value,
            boolean selected, boolean expanded, boolean leaf, int row) {
        d_data.beginRead();
        try {
            IMerlinObj obj = (IMerlinObj)value;
            TVEntryPoint ep = Util.getEP((IMerlinObj)value);

            // An object with no entry point starts editing with empty text and keeps the default
            // editing icon.
            String txt = "";
            if(ep != null)
                txt = ep.getName(d_data, obj);

            Component comp = super.getTreeCellEditorComponent(tree, txt,
                    selected, expanded, leaf, row);

            if(ep != null) {
                // Index 0 of the decorated icons is used for visible objects and index 1 for
                // hidden ones.
                int epI = ep.isVisible(d_data, obj) ? 0 : 1;
                Collection errors = ep.getErrors(d_data, obj);
                Icon[] icons = guiUtil.decorateIcons(d_data, ep, obj, errors);
                // editingIcon is the DefaultTreeCellEditor field for the icon drawn beside the
                // edit field. It is set after super.getTreeCellEditorComponent, so the decorated
                // icon replaces the default one.
                editingIcon = icons[epI];
            }

            return comp;
        }
        finally {
            d_data.endRead();
        }
    }

    public boolean isCellEditable(EventObject evt) {
        TreeView view = ((TreeView)tree);

        // Checked before taking the read lock, since it only reads the selection; zero or several
        // selected nodes never allow a rename.
        if(view.getSelectionCount() != 1)
            return false;

        d_data.beginRead();
        try {
            // The selected node is tested, not the node under the event.
            IMerlinObj obj = (IMerlinObj)view.getSelectionPath().
                    getLastPathComponent();

            TVEntryPoint ep = Util.getEP(obj);
            // All three must hold: the default editor's own trigger check passes, an entry point
            // exists, and that entry point allows renaming this object.
            return super.isCellEditable(evt) && ep != null &&
                    ep.canRename(d_data, obj);
        }
        finally {
            d_data.endRead();
        }
    }
}
