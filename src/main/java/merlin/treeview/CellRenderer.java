package merlin.treeview;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Provides support for rendering cells in merlin's {@link TreeView}.
 */
public class CellRenderer extends DefaultTreeCellRenderer {
    private final MerlinData d_data;
    private IMerlinObj d_lastObj = null;

    public CellRenderer(MerlinData data) {
        d_data = data;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean focus) {
        
        // Label, specified in the base class
        Component comp = super.getTreeCellRendererComponent(
                tree, "", selected, expanded, leaf, row, focus);
        
        d_lastObj = null;
        if(guiUtil.decorateCellRenderer(d_data, value, this, selected, focus))
            d_lastObj = (IMerlinObj)value;
        
        // Return a component with all this info
        return comp;
    }
}
