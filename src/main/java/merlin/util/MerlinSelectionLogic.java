package merlin.util;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Contains the logic associated with the magical Tree View -> Properties View
 * hookup. In particular,
 * <ul>
 * <li>Handles the (lack of) interactions when processing a set of selection
 * actions.
 * <li>Pops up the right-click menu upon right clicking on a tree leaf.
 * </ul>
 */
public class MerlinSelectionLogic {

	/**
	 * Handles the "Select" action from the tree. Updates the selection in the Merlin data
	 * object and shows the context menu, if asked to.
	 * @param app              the application
	 * @param data             the Merlin data whose selection is updated
	 * @param comp             the component (used for popping up the context menu)
	 * @param pos              position to put the context menu
	 * @param shiftHeld        true iff the user was holding down shift while triggering the selection
	 * @param cntlHeld         true iff the user was holding down control while triggering the
	 *                         selection
	 * @param altHeld          true iff the user was holding down alt while triggering the selection
	 * @param wantsContextMenu true iff the context menu should be shown
	 * @param selected         the selection
	 */
	public void handleSelectionSingle(MerlinApp app, MerlinData data, Component comp, Point pos,
			boolean shiftHeld, boolean cntlHeld,
			boolean altHeld, boolean wantsContextMenu,
			Collection<? extends Object> selected) {
		data.beginWrite();
		try {
			// If we care about the context menu, then we'll be careful about ensuring that
			// an item landed on right-click gets included in the selection
			Object selectedObj = null;
			if (!selected.isEmpty()) {
				selectedObj = selected.iterator().next();
			}
			if (!wantsContextMenu || (wantsContextMenu && (selectedObj == null
					|| !data.selection.isSelected(selectedObj)))) {
				handleSelection(shiftHeld, cntlHeld, Arrays.asList(selectedObj));
			}
		}
		finally {
			data.endWrite();
		}

		if (wantsContextMenu) {
			data.beginRead();
			try {
				showContextMenu(app, data, comp, pos);
			}
			finally {
				data.endRead();
			}
		}
	}

	/**
	 * Handles the "SelectMulti" action from the tree. Updates the selection in the Merlin data
	 * object and shows the context menu, if asked to.
	 * @param app              the application
	 * @param data             the Merlin data whose selection is updated
	 * @param comp             the component (used for popping up the context menu)
	 * @param pos              position to put the context menu
	 * @param shiftHeld        true iff the user was holding down shift while triggering the selection
	 * @param cntlHeld         true iff the user was holding down control while triggering the
	 *                         selection
	 * @param altHeld          true iff the user was holding down alt while triggering the selection
	 * @param wantsContextMenu true iff the context menu should be shown
	 * @param selected         the selection
	 */
	public void handleSelectionMultiple(MerlinApp app, MerlinData data, Component comp, Point pos,
			boolean shiftHeld, boolean cntlHeld,
			boolean altHeld, boolean wantsContextMenu,
			Collection<?> selected) {
		data.beginWrite();
		try {
			handleSelection(shiftHeld, cntlHeld, selected);
		}
		finally {
			data.endWrite();
		}

		if (wantsContextMenu) {
			data.beginRead();
			try {
				showContextMenu(app, data, comp, pos);
			}
			finally {
				data.endRead();
			}
		}
	}

	/**
	 * Shows the context menu starting at the specified screen position on the specified
	 * component.
	 * @param comp  the component
	 * @param pos   the screen position at which to start
	 */
	private void showContextMenu(MerlinApp app, MerlinData data, Component comp, Point pos) {
		final JPopupMenu contextMenu = MerlinApp.getContextMenu();
		if (contextMenu != null) {
			data.ui(() -> {
				Point cur = new Point(pos.x, pos.y);
				SwingUtilities.convertPointFromScreen(cur, comp);
				contextMenu.show(comp, cur.x, cur.y);
			});
		}
	}

	/**
	 * Changes the selection in the Merlin data object in response to tree events. Supports
	 * multi-select functionality. This is somewhat nontrivial, as we'll try to keep the
	 * the tree selection as clean as possible, that is, we'll
	 * <ul>
	 * <li> Never select both a parent and a child
	 * <li> If we *can* select a parent, we'll offer to do so instead.
	 * </ul>
	 * For example:
	 * <ul>
	 * <li> CTRL-Click on "space1_1_1" after "space1_1" is selected should <em>not</em>
	 *      cause it to select.
	 * <li> Control-click on "space1_1" after "space1_1_1" is selected should bubble
	 *      all the way up to "area1", unless all of the siblings are already selected
	 *      in addition. Note that "area1" can be safely selected due to our condition never
	 *      to select both parents and children.
	 * </ul>
	 * This has the happy consequence that the popup menu will be easily easier
	 * to work with.
	 */
	private void handleSelection(boolean shiftHeld, boolean cntlHeld,
			Collection<? extends Object> selected) {
		MerlinData data = MerlinApp.getApp().getData();

		// If not holding down the shift key, we will not want to keep the old
		// selection. Otherwise, we do
		if (!shiftHeld) {
			data.selection.clear();
		}

		if (selected != null) {
			Set<Object> selectedSet = new IdentityHashSet<>(selected);
			Set<Object> toSelect = new LinkedIdentityHashSet<>();
			Set<Object> toDeselect = new LinkedIdentityHashSet<>();

			for (Object obj : selected) {
				if (obj == null) {
					continue;
				}

				// By default, we'll want to select.
				boolean shouldSelect = true;

				// Get the parent object, if applicable
				if (cntlHeld) {
					Object parent = data.hierarchy.getParent(obj);
					if (parent != null) {
						obj = parent;
					}
				}

				// Deal with the behavior when the shift key is held (which corresponds to
				// control-clicks)
				if (shiftHeld) {

					// See what we need to do here.
					// - If the user is control-clicking on a descendant of something which is
					//   already selected, then deselect the parent and sibling objects
					//   (IF they're not in the selection).
					//   After all, we don't like to keep objects selected along with their parents.
					// - Without this part, we won't correctly deselect parents
					Object[] path = data.hierarchy.getPath(obj);
					Object[] parents = Arrays.copyOf(path, path.length - 1);
					boolean parentAlreadySelected = false;

					if (parents != null && !cntlHeld) {
						for (int i = 0; i < parents.length; i++) {
							if (parentAlreadySelected || data.selection.isSelected(parents[i])) {
								parentAlreadySelected = true;
								toSelect.remove(parents[i]);
								toDeselect.add(parents[i]);

								// If we have any siblings that are already selected,
								// don't deselect them
								for (Object sibling : data.hierarchy.getChildren(parents[i])) {
									if ((i < parents.length - 1 && sibling != parents[i + 1])
											|| (i == parents.length - 1 && !selectedSet.contains(sibling))) {
										toDeselect.remove(sibling);
										toSelect.add(sibling);
									}
								}
							}
						}
					}

					// If this node or any of the parent nodes are already selected, thencontrol-clicking should toggle the selection state of only the the current local node.
					// If none of the ancestors are selected, then control-clicking on this object should toggle its selection state. Pretty unsurprising...
					if (!parentAlreadySelected) {
						shouldSelect = !data.selection.isSelected(obj); // Presently selected?
					} else {
						// We already deselected it up above
						shouldSelect = false;
					}
				}

				// OK. Attempt to select. If we can't, then toggle the selection state or whatever
				if (shouldSelect) {
					toDeselect.remove(obj);
					toSelect.add(obj);
				}
				else {
					toSelect.remove(obj);
					toDeselect.add(obj);
				}

			}

			data.selection.deselectAll(toDeselect);
			data.selection.selectAll(toSelect);
		}
	}



}
