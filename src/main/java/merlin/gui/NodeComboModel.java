/*
 * Combo box model that lists a tree of objects of one type as flat CompositeItem entries, each
 * tagged with its depth below the listed top level. A RootFinder supplies the roots, whether the
 * roots themselves are listed or only their children, and a filter. The model registers with the
 * data's event source when built and rebuilds the list on relevant changes. After a rebuild it
 * keeps the previously selected object selected if it still appears, and otherwise selects the
 * first item.
 */
package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataListener;

import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class NodeComboModel<T extends IMerlinObj> extends DefaultComboBoxModel implements IEventObserver {

	/**
	 * Strategy queried on every rebuild for the roots, whether roots are listed, and the per-node
	 * filter.
	 */
	public interface RootFinder<T extends IMerlinObj> {
		public Collection<? extends T> getRoots(MerlinData md);
		public boolean includeRoot();
		public Predicate<? super T> getFilter(MerlinData md);
	}
	
	/**
	 * List entry wrapping an object with its nesting depth; depth 0 is the first listed level.
	 */
	public static class CompositeItem<T extends IMerlinObj> {
		public T composite;
		public int depth;
		public CompositeItem(T composite, int depth) {
			this.composite = composite;
			this.depth = depth;
		}
	}

	private final MerlinData d_md;
	private final Class<T> d_type;
	private final RootFinder<T> d_rootFinder;
	
	public NodeComboModel(MerlinData md, Class<T> type, RootFinder<T> rootFinder) {
		super();
		d_md = md;
		d_type = type;
		d_rootFinder = rootFinder;
		d_md.getEvents().addObserver(this);
		
		regen();
	}
	
	public MerlinData getData() {
		return d_md;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void update(Events e) {
		// Any affected channel whose changes go beyond selection or visibility triggers a rebuild;
		// an empty set leaves the list as it is.
		Set<EventChannel> ec = (Set<EventChannel>) e.getAffectedChannels(d_type);
		boolean regen = false;
		for (EventChannel chan : ec) {
			// changes limited to selection or visibility don't require rebuilding the list
			if (!chan.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY)) {
				regen = true;
				break;
			}
		}
		if (regen) {
			regen();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void regen() {
		// Captured before clearing, because removeAllElements drops the current selection.
		final IMerlinObj curRoom = getSelectedNode();
		
		removeAllElements();
		
		// remove list data listeners
		ListDataListener[] ll = getListDataListeners();
		for (ListDataListener l : ll) {
			removeListDataListener(l);
		}
		
		// rebuild the list
		Collection<?> items = getObjects();
		for (Object obj : items) {
			insertElementAt(obj, getSize());
		}
		
		// restore list data listeners
		for (ListDataListener l : ll) {
			addListDataListener(l);
		}
		fireIntervalAdded(this, 0, items.size()-1);
		
		// locate matching item
		CompositeItem<T> ri = itemFromComposite((T) curRoom);
		if (ri == null) {
			ri = getFirstCompositeItem();
		}
		// With an empty list ri is null, which setSelectedItem ignores, so nothing stays selected.
		setSelectedItem(ri);
	}
	
	protected Collection<?> getObjects() {
		Predicate<? super T> filter = d_rootFinder.getFilter(d_md);
		
		Collection<?> items = new ArrayList<Object>();
		// With includeRoot each root is a depth-0 candidate; otherwise each root's direct children
		// start at depth 0 and the roots themselves are not listed.
		if (d_rootFinder.includeRoot()) {
			for (IMerlinObj obj : d_rootFinder.getRoots(d_md)) {
				//noinspection unchecked
				buildGroupList((Collection<Object>)items, filter, obj, 0);
			}
		} else {
			for (IMerlinObj root : d_rootFinder.getRoots(d_md)) {
				for (IMerlinObj child : root.getChildren()) {
					//noinspection unchecked
					buildGroupList((Collection<Object>)items, filter, child, 0);
				}	
			}
		}
		
		return items;
	}

	private void buildGroupList(Collection<Object> list, Predicate<? super T> filter, IMerlinObj current, int depth) {		
		// A node of the wrong type, or one that fails the filter, is dropped along with its whole
		// subtree, because the recursion runs only inside this branch. Example: root R containing
		// group A, which contains group B, yields R at 0, A at 1, B at 2.
		if (d_type.isInstance(current) && filter.test(d_type.cast(current))) {
			list.add(new CompositeItem<T>(d_type.cast(current), depth));
			
			for (IMerlinObj iter : current.getChildren()) {
				buildGroupList(list, filter, iter, depth+1);
			}
		}
	}

	public void setSelectedNode(T node) {
		CompositeItem<T> item = itemFromComposite(node);
		if (item != null) {
			setSelectedItem(item);
		}		
	}

	@SuppressWarnings("unchecked")
	public T getSelectedNode() {
		CompositeItem<T> item = (CompositeItem<T>) getSelectedItem();
		return item != null ? item.composite : null;
	}
	
	@Override
	public void setSelectedItem(Object anObject) {
		if (anObject instanceof CompositeItem) {
			super.setSelectedItem(anObject);
		}
	}
	
	@SuppressWarnings("unchecked")
	private CompositeItem<T> getFirstCompositeItem() {
		for (int i=0; i<getSize(); i++) {
			Object obj = getElementAt(i);
			if (obj instanceof CompositeItem) {
				return (CompositeItem<T>) obj;
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private CompositeItem<T> itemFromComposite(T node) {
		for (int i=0; i<getSize(); i++) {
			Object obj = getElementAt(i);
			if (obj instanceof CompositeItem) {
				CompositeItem<?> item = (CompositeItem<?>) obj;
				// Matches by identity, not equals, so an equal but different object is not found.
				if (item.composite == node) {
					return (CompositeItem<T>) item;
				}
			}
		}
		return null;
	}


}
