/*
 * Shows nodes as indented rows: the model supplies composite items, each holding a node and its
 * tree depth, and the renderer decorates each row and indents it by that depth. Selection is read
 * by unwrapping the selected item and written through the model.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiComboBox;

public class NodeComboBox<T extends IMerlinObj> extends guiComboBox<NodeComboModel.CompositeItem<T>> {
	
	public NodeComboBox(NodeComboModel<T> ncm) {
		super(ncm);
		setRenderer(new CompositeListRenderer());
	}
	
	/**
	 * Sets a 150-pixel minimum width: if the superclass gives 90, the result is 150, while 200
	 * stays unchanged.
	 */
	public Dimension getPreferredSize() {
		Dimension z = super.getPreferredSize();
		if (z.width < 150) {
			z.width = 150;
		}
		return z;
	}
	
	@SuppressWarnings("unchecked")
	public T getSelectedNode() {
		// Yields null when nothing is selected, rather than failing on the unwrap.
		NodeComboModel.CompositeItem<T> item = (NodeComboModel.CompositeItem<T>) getSelectedItem();
		return item == null ? null : item.composite;
	}
	
	/**
	 * Relies on the model being the NodeComboModel passed to the constructor.
	 */
	@SuppressWarnings("unchecked")
	public void setSelectedNode(T node) {
		((NodeComboModel<T>) getModel()).setSelectedNode(node);
	}

	private static class CompositeListRenderer extends DefaultListCellRenderer {
		private static final int OFFSET = 16;
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Component values are shown as they are, with no decoration or indent.
			if (value instanceof Component) {
				return (Component) value;
			}
			
			MerlinData md = MerlinApp.getApp().getData();
			JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof NodeComboModel.CompositeItem) {
				NodeComboModel.CompositeItem<?> ci = (NodeComboModel.CompositeItem<?>) value;
				// After decoration, an item at depth 2 gets 32 pixels added to the label's left
				// inset.
				guiUtil.decorateCellRenderer(md, ci.composite, comp, isSelected, cellHasFocus);
				// indent each item according to its depth in the tree
				comp.setBorder(BorderFactory.createEmptyBorder(0, comp.getInsets().left + ci.depth*OFFSET, 0, 0));
			}
			
			return comp;
		}
	}
}
