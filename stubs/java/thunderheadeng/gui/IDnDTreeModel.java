/* Stand-in for the vendor's thunderheadeng.gui library (not available): tree model that supports dragging and dropping its nodes. */
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public interface IDnDTreeModel extends TreeModel {
    /** What is being dragged. */
    interface IDragPacket {
        List<TreePath> getPaths();
    }

    class DefaultDragPacket implements IDragPacket {
        private final List<TreePath> d_paths;

        public DefaultDragPacket(List<TreePath> paths) {
            d_paths = new ArrayList<>(paths);
        }

        @Override
        public List<TreePath> getPaths() {
            return d_paths;
        }
    }

    IDragPacket preparePacket(List<? extends TreePath> paths);

    /** Whether a leaf node may receive drops. */
    boolean isLeafDroppable(Object node);

    boolean canDrop(IDragPacket packet, Object parent);

    /** Drops the packet into target at child position insertPos. */
    void drop(IDragPacket packet, Object target, int insertPos);

    /** Drops the packet onto target. */
    void drop(IDragPacket packet, Object target);

    boolean isDragging();

    void setDragging(boolean dragging);
}
