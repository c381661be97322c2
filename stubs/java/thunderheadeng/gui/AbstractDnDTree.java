/* Stand-in for the vendor's thunderheadeng.gui library (not available): JTree whose nodes can be dragged and dropped within it, as its IDnDTreeModel allows. */
package thunderheadeng.gui;

import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public abstract class AbstractDnDTree extends JTree {
    private static final long serialVersionUID = 1L;

    private static final DataFlavor PACKET_FLAVOR = new DataFlavor(IDnDTreeModel.IDragPacket.class, "tree drag packet");

    private boolean d_selectNodeOnCollapse = true;
    private IDnDTreeModel.IDragPacket d_packet;

    public AbstractDnDTree(IDnDTreeModel model) {
        super(model);
        setDragEnabled(true);
        setDropMode(DropMode.ON_OR_INSERT);
        setTransferHandler(new Handler());
    }

    private IDnDTreeModel dndModel() {
        return (IDnDTreeModel) getModel();
    }

    /** The path of the row at y (anywhere across the row's width), or null. */
    public TreePath getExtendedPathForLocation(int x, int y) {
        int row = getClosestRowForLocation(x, y);
        if (row < 0) {
            return null;
        }
        Rectangle r = getRowBounds(row);
        return r != null && y >= r.y && y < r.y + r.height ? getPathForRow(row) : null;
    }

    /** Whether collapsing a node that contains the selection selects the node (JTree's default) or keeps the selection. */
    public void setSelectNodeOnCollapse(boolean select) {
        d_selectNodeOnCollapse = select;
    }

    @Override
    protected boolean removeDescendantSelectedPaths(TreePath path, boolean includePath) {
        return d_selectNodeOnCollapse && super.removeDescendantSelectedPaths(path, includePath);
    }

    private final class Handler extends TransferHandler {
        private static final long serialVersionUID = 1L;

        @Override
        public int getSourceActions(JComponent c) {
            return MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            TreePath[] paths = getSelectionPaths();
            if (paths == null || paths.length == 0) {
                return null;
            }
            List<TreePath> list = Arrays.asList(paths);
            IDnDTreeModel.IDragPacket pkt = dndModel().preparePacket(list);
            if (pkt == null) {
                return null;
            }
            d_packet = pkt;
            dndModel().setDragging(true);
            return new Transferable() {
                @Override
                public DataFlavor[] getTransferDataFlavors() {
                    return new DataFlavor[] { PACKET_FLAVOR };
                }

                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return PACKET_FLAVOR.equals(flavor);
                }

                @Override
                public Object getTransferData(DataFlavor flavor) {
                    return pkt;
                }
            };
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            d_packet = null;
            dndModel().setDragging(false);
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (!support.isDrop() || d_packet == null || !support.isDataFlavorSupported(PACKET_FLAVOR)) {
                return false;
            }
            JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
            TreePath path = dl.getPath();
            if (path == null) {
                return false;
            }
            Object target = path.getLastPathComponent();
            if (dl.getChildIndex() == -1 && getModel().isLeaf(target) && !dndModel().isLeafDroppable(target)) {
                return false;
            }
            return dndModel().canDrop(d_packet, target);
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }
            JTree.DropLocation dl = (JTree.DropLocation) support.getDropLocation();
            Object target = dl.getPath().getLastPathComponent();
            if (dl.getChildIndex() == -1) {
                dndModel().drop(d_packet, target);
            }
            else {
                dndModel().drop(d_packet, target, dl.getChildIndex());
            }
            return true;
        }
    }
}
