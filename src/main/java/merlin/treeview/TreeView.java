package merlin.treeview;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.ShowView;
import merlin.actions.StartCameraTourPreview;
import merlin.actions.UIHook;
import merlin.actions.importgeom.Import;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;
import merlin.treeview.actions.BeginRename;

import thunderheadeng.gui.AbstractDnDTree;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.ContextMenuListener;
import thunderheadeng.gui.ContextMenuModel;
import thunderheadeng.gui.IDnDTreeModel;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * This tree view displays the model tree for a merlin session.
 */
public class TreeView extends AbstractDnDTree implements ContextMenuModel, IEventObserver {

	private MerlinData d_data;

	/**
	 * The Model
	 */
	private final Model d_model;

	// ------------------------------------------------------------------------------------------------
	// Private Datamembers
	// ------------------------------------------------------------------------------------------------
	/**
	 * The selection handler
	 */
	private final SelectionHandler d_selectionHandler;

	/**
	 * A hack to make expansion a little more friendly.
	 */
	private final FriendlyExpansionHack d_expansionHack;

	/**
	 * A scroller that listens for selection events and scrolls into view new selections.
	 */
	private final SelectionScroller d_selScroll;
	
	/**
	 * The auto-expand action
	 */
	private AutoExpandAction d_autoExpandAction;

	/**
	 * The collapse all action:
	 */
	private Action d_collapseAllAction;

	/**
	 * The expand all action
	 */
	private Action d_expandAllAction;

	/**
	 * registered doubleclick actions
	 */
	private static final List<UIHook> s_doubleClickActions = new ArrayList<UIHook>();

	/*
	 * Static block to register static actions.
	 */
	static {
		registerDoubleclickAction(EditProps.UI_HOOK);
		registerDoubleclickAction(ShowView.CONTEXT_HOOK);
		registerDoubleclickAction(StartCameraTourPreview.UI_HOOK);
	}

	/**
	 * Constructor
	 */
	public TreeView(MerlinData md) {
		super(new Model(md));
		d_data = md;
		d_model = (Model) getModel();
		// Registration is needed for the cell renderer's tooltips to be shown.
		ToolTipManager.sharedInstance().registerComponent(this);
		// expansion hacks
		setExpandsSelectedPaths(false);
		setRootVisible(false);
		setShowsRootHandles(true);
		setScrollsOnExpand(true);
		setLargeModel(true);
		setSelectNodeOnCollapse(false);
		// renderer, editor, etc
		setCellRenderer(new CellRenderer(d_data));
		// A click count of 0 stops clicks from toggling expansion, so a double-click reaches
		// MouseEditListener's actions instead.
		setToggleClickCount(0);
		setEditable(true);
		setCellEditor(new CellEditor(d_data, this, (CellRenderer) getCellRenderer()));
		// model change event handler
		d_selectionHandler = new SelectionHandler(d_data, getSelectionModel(), (Model) getModel());
		// auto-expansion model change event handler
		d_expansionHack = new FriendlyExpansionHack(this, d_data);
		// the auto-selection scroller:
		d_selScroll = new SelectionScroller(this, d_model);
		// add the listeners we need
		addMouseListener(new MouseEditListener());
		addMouseListener(new SelectionRemovalListener());
		addMouseListener(new ContextMenuListener(this));
		// expand the first level of nodes
		expandRootNodes(d_data.profiles);
		d_data.getEvents().addObserver(this);
		setMinimumSize(new Dimension(200, 200));
	}

	/**
	 * Show (by expanding the necessary tree nodes) the current selection
	 */
	public void showCurrentSelection() {
		// scrollPathToVisible also expands the ancestors of each selected path.
		for (Object obj: d_data.selection.getSelected(Object.class)) {
			final TreePath path = d_model.getPath(obj);
			if (path != null) {
				scrollPathToVisible(path);
			}
		}
	}

	/**
	 * Get the auto-expand-button
	 * @return the button
	 */
	public JToggleButton getAutoExpandButton() {
		// The action is created once and shared, but every call returns a new button bound to it.
		if (d_autoExpandAction == null) {
			d_autoExpandAction = new AutoExpandAction(this);
		}
		return guiUtil.createToolbarToggleButton(d_autoExpandAction);
	}

	/**
	 * Get the collapse-all button
	 * @return the button
	 */
	public JButton getCollapseAllButton() {
		if (d_collapseAllAction == null) {
			d_collapseAllAction = new UIHook(	new CollapseAllAction(),
												Intl.intl("Collapse All"),
												((BasicTreeUI) getUI()).getExpandedIcon(),
												UIHook.SKIPPABLE);
		}
		return guiUtil.createToolbarButton(d_collapseAllAction);
	}

	/**
	 * Get the expand all button
	 * @return the button
	 */
	public JButton getExpandAllButton() {
		if (d_expandAllAction == null) {
			d_expandAllAction = new UIHook(	new ExpandAllAction(),
											Intl.intl("Expand All"),
											((BasicTreeUI) getUI()).getCollapsedIcon(),
											UIHook.SKIPPABLE);
		}
		return guiUtil.createToolbarButton(d_expandAllAction);
	}

	/**
	 * Collapse recursively -- must be run from the UI thread.
	 * @param parent the parent object
	 */
	public void collapseAll(IMerlinObj parent) {
		Collection children = parent.getChildren();
		if (!children.isEmpty()) {
			for (IMerlinObj child: (Collection<IMerlinObj>) children) {
				// Children are collapsed before their parent, because JTree remembers the expanded
				// state of descendants and would reopen them when the parent is expanded again.
				collapseAll(child);
			}
			// The data root is the hidden tree root and is never collapsed.
			if (parent != d_data) {
				TreePath path = d_model.getPath(parent);
				if (path != null) {
					collapsePath(path);
				}
			}
		}
	}

	/**
	 * Expand recursively -- must be run from the UI thread.
	 * @param parent the parent object
	 */
	public void expandAll(IMerlinObj parent) {
		Collection children = parent.getChildren();
		if (!children.isEmpty()) {
			// Objects without children are skipped, so leaves are never passed to expandPath.
			TreePath path = d_model.getPath(parent);
			if (path != null) {
				expandPath(path);
			}
			for (IMerlinObj child: (Collection<IMerlinObj>) children) {
				expandAll(child);
			}
		}
	}

	/**
	 * the object view's ContextMenuModel interface
	 * @see thunderheadeng.gui.ContextMenuModel#getContextMenu(java.awt.event.MouseEvent)
	 */
	@Override
	public JPopupMenu getContextMenu(final MouseEvent e) {
		final JPopupMenu menu;
		if (!isEnabled()) {
			menu = null;
		} else {
			TreePath path = getPathForLocation(e.getX(), e.getY());
			// A right-click on empty space clears the selection and shows no menu.
			if (path == null) {
				clearSelection();
				menu = null;
			} else {
				// Right-clicking a node that is already selected keeps a multi-selection, so the
				// menu applies to all of it. Right-clicking any other node replaces the selection.
				if (!isPathSelected(path)) {
					setSelectionPath(path);
				}
				menu = MerlinApp.getContextMenu();
			}
		}
		return menu;
	}

	/**
	 * return whether the specified object is contained within ignore
	 * @param ignore an array of objects to compare against
	 * @param obj the object to compare with
	 * @return true if the arrays contain the object, false otherwise
	 */
	private boolean contains(Object[] ignore, Object obj) {
		for (Object element : ignore) {
			// Compares by identity, not equals.
			if (element == obj) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ensure that all of the root nodes are expanded.
	 * @param excluding variable # of items to exclude—if these items are root nodes, they won't be
	 * expanded
	 */
	private void expandRootNodes(Object... excluding) {
		for (IMerlinObj obj: d_data.getChildren()) {
			if (!contains(excluding, obj)) {
				TreePath path = d_model.getPath(obj);
				if (path != null) {
					expandPath(path);
				}
			}
		}
	}

	/**
	 * This class listens for double-clicks on selected nodes and runs the first enabled double-click action.
	 */
	private class MouseEditListener extends MouseAdapter {
		/**
		 * Handle double-click events
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 2) return;
			TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path == null) {
				return;
			}
			// only act when the clicked path is selected and the click lies within its bounds
			if (getSelectionModel().isPathSelected(path) && getPathBounds(path).contains(e.getPoint())) {
				// Only the first enabled hook runs, in registration order: EditProps, then
				// ShowView, then StartCameraTourPreview.
				for (UIHook action: s_doubleClickActions) {
					if (action.isEnabled()) {
						action.run(e.getComponent());
						break;
					}
				}
			}
		}
	}

	/**
	 * This class listens for mouse press events, and dirties selection when the user clicks on empty space.
	 */
	private class SelectionRemovalListener extends MouseAdapter {
		/**
		 * dirty the selection if necessary
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			// Clears the selection when no path is found at the press point.
			if (getExtendedPathForLocation(e.getX(), e.getY()) == null) {
				getSelectionModel().clearSelection();
			}
		}
	}

	/**
	 * A class to scroll to the next selected item.
	 */
	private static class SelectionScroller implements TreeSelectionListener {
		/**
		 * The tree to make visible
		 */
		private final JTree d_tree;

		/**
		 * The tree's model
		 */
		private final IDnDTreeModel d_model;

		/**
		 * enable flag
		 */
		private boolean d_enable;

		/**
		 * Create an object to make the selection visible. Starts out disabled.
		 * @param tree the tree to watch for selection changes
		 * @param model the model
		 */
		public SelectionScroller(JTree tree, IDnDTreeModel model) {
			d_tree = tree;
			d_model = model;
			d_tree.addTreeSelectionListener(this);
			d_enable = false;
		}

		public boolean isEnabled() {
			return d_enable;
		}

		public void setEnabled(boolean newVal) {
			d_enable = newVal;
		}

		@Override
		public void valueChanged(TreeSelectionEvent e) {
			if (d_enable) {
				// Only additions scroll, and never during a drag, so dragging over rows does not
				// jump the view.
				if (e.isAddedPath() && !d_model.isDragging()) {
					d_tree.scrollPathToVisible(e.getNewLeadSelectionPath());
				}
			}
		}
	}

	/**
	 * Listens for changes to the model, and expands the newly added items
	 */
	private class FriendlyExpansionHack {
		private final TreeView d_ptv;
		private boolean d_enableAutoExpand;
		private MerlinData d_md;

		/**
		 * Constructor to create an hack object.  Starts out disabled.
		 * @param ptv
		 */
		public FriendlyExpansionHack(TreeView ptv, MerlinData md) {
			d_ptv = ptv;
			d_md = md;
			d_enableAutoExpand = false;
		}

		/**
		 * Set the tracking state
		 * @param enable the tracking state
		 */
		public void setEnableSelectionTracking(boolean enable) {
			d_enableAutoExpand = enable;
		}

		/**
		 * Get the tracking state
		 * @return the tracking state
		 */
		public boolean isEnabledSelectionTracking() {
			return d_enableAutoExpand;
		}

		/**
		 * See whether the specified object may be auto-expanded
		 * @param obj
		 * @return true if auto-expansion is enabled or forced for the object
		 */
		private boolean canExpand(Object obj) {
			// Non-IMerlinObj objects can expand only while auto-expand is on; an entry point can
			// force expansion for its object even when it is off.
			return d_enableAutoExpand || (obj instanceof IMerlinObj && EntryPointFactory.get((IMerlinObj) obj).tvEntryPoint.getForcedAutoexpand(d_data,
																																(IMerlinObj) obj));
		}

		/**
		 * Handle model change events.  First, if the parents of any added items are allowed to
		 * expand, do so.  Then examine a list of changed objects; for any changed item that was just
		 * newly added to the selection, make it visible
		 * @param events
		 */
		public void update(Events events) {

			Model model = (Model) d_ptv.getModel();

			for (EventChannel chan: (Set<EventChannel>) (Set) events.getAffectedChannels(MerlinData.class)) {
				// An import, load or reset replaces the tree wholesale, so one structure change
				// from the root is fired and the root nodes are re-expanded, except profiles. The
				// return skips per-object expansion and selection handling for this batch.
				if (chan.containsChange(Import.MODEL_IMPORTED) || chan.containsChange(MerlinData.MODEL_LOADED) || chan.containsChange(MerlinData.MODEL_RESET)) {
					final TreePath root = model.getPath(model.getRoot());
					model.fireTreeStructureChanged(new TreeModelEvent(this, root));
					expandRootNodes(d_md.profiles);
					return;
				}
			}
			
			final IEventRecord objChanges = events.getEvents(Object.class, MerlinData.class);

			// first collect up and sort the paths to expanded directories
			SortedSet<TreePath> expandPaths = new TreeSet<TreePath>(new DescendentComp());

			for (Object obj: objChanges.getAddedObjs()) {
				TVEntryPoint ep = Util.getEP(obj);
				if (ep == null) {
					continue;
				}

				Object parent = ep.getParent(d_data, obj);
				if (parent == null) {
					continue;
				}

				TreePath ppath = d_model.getPath(parent);
				// Whether expansion is allowed is decided by the added child, but it is the
				// child's parent path that gets expanded.
				if (ppath != null && canExpand(obj)) {
					expandPaths.add(ppath);
				}
			}

			for (TreePath path: expandPaths) {
				d_ptv.expandPath(path);
			}

			// now handle selection
			for (Object obj: objChanges.getChangedObjs(MerlinData.SELECTION_CHANGED)) {
				// Objects whose parent is also selected are not revealed one by one, since the
				// selected parent already covers them.
				if (d_data.selection.isSelected(obj) && canExpand(obj) && !Util.objectsParentIsSelected(d_data, obj)) {
					TreePath path = d_model.getPath(obj);
					if (path != null) {
						makeVisible(path);
					}
				}
			}
		}

	}

	/**
	 * Toggles automatic expansion of and scrolling to the selection.
	 */
	private static class AutoExpandAction extends BooleanAction {
		private TreeView d_tv;

		public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Refresh16.gif");

		/**
		 * Create the action.  Starts out disabled.
		 * @param tv the tree view
		 */
		public AutoExpandAction(TreeView tv) {
			super(Intl.intl("Auto Expand Selection"), false, ICON);
			d_tv = tv;
			// Both helpers start disabled to match the action's initial false state.
			d_tv.d_expansionHack.setEnableSelectionTracking(false);
			d_tv.d_selScroll.setEnabled(false);
		}

		@Override
		protected void stateChanged() {
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData data) {
					// The new state comes from the expansion hack's own flag, not the action's
					// boolean, and it is applied to both the expansion hack and the scroller.
					boolean enable = !d_tv.d_expansionHack.isEnabledSelectionTracking();
					d_tv.d_expansionHack.setEnableSelectionTracking(enable);
					d_tv.d_selScroll.setEnabled(enable);
					if (enable) {
						// bring the current selection into view
						for (Object obj: data.selection.getSelectedWithChildren(Object.class)) {
							TreePath path = d_tv.d_model.getPath(obj);
							if (path != null) {
								d_tv.scrollPathToVisible(path);
							}
						}
					}
				}
			};
			UIHook.run(null, UIHook.formatForActionLog(this), op, UIHook.EVENT_OP);
		}
	}

	/**
	 * Expands the whole tree on the UI thread.
	 */
	private class ExpandAllAction extends AMerlinOp {
		@Override
		public void run(MerlinApp app, MerlinData data) {
			data.ui(() -> {
				expandAll(d_data);
			});
		}
	}

	/**
	 * Collapses the whole tree on the UI thread.
	 */
	private class CollapseAllAction extends AMerlinOp {
		@Override
		public void run(MerlinApp app, MerlinData data) {
			data.ui(() -> {
				collapseAll(d_data);
			});
		}
	}

	/**
	 * Registration order sets double-click priority; hooks registered later run only if all
	 * earlier ones are disabled.
	 */
	public static void registerDoubleclickAction(UIHook action) {
		s_doubleClickActions.add(action);
	}
	
	/**
	 * Handle events
	 */
	@Override
	public void update(Events events) {
		// Runs only when the selection handler's lock is obtained; otherwise the whole event batch
		// is skipped. The model is updated first so the expansion hack finds paths for new
		// objects, and the selection handler is updated only after unlocking.
		if (this.d_selectionHandler.lock()) {
			this.d_model.update(events);
			this.d_expansionHack.update(events);
			this.d_selectionHandler.unlock();
			this.d_selectionHandler.update(events);
		}	
	}
	
	public Action getRenameAction(IMerlinObj obj) {
		return new BeginRename(this, obj);
	}

}
