/*
 * Models a named group whose members may be leaf elements or nested groups, forming a tree.
 * Reading a property combines the members' values: one shared value, NON_UNIFORM if they differ,
 * NOT_SUPPORTED if no member has it. The result is cached per group. Writing a property pushes it
 * to every direct member. Each change to membership or properties clears this group's caches and
 * those of every Composite parent above it, since parents aggregate through their children.
 * getRestoreObj takes a membership snapshot that restoreFrom later applies back.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.util.MerlinUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

@SuppressWarnings("serial")
public class Composite<DataT extends ICompElement> extends NamedMerlinObj
implements ICompElement, IRestorable {
	static final long serialVersionUID = 1L;
	/**
	 * The only property a group reports of its own; getPropTypes returns it when selection passes
	 * MerlinUtil.test with 1.
	 */
	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[]{NamedMerlinObj.NAME});

	/**
	 * The iteration order of this set is the member order used by indexOf, insert and reorder;
	 * membership is by identity.
	 */
	private Set<ICompElement> d_members;
	/**
	 * Null means dirty; getCachedProps recreates it on the next read.
	 */
	private transient Map<Object,Object> d_cachedProps = null;
	/**
	 * Keyed by selection value, and cleared rather than nulled when dirty.
	 */
	private transient Map<Integer, Set<Object>> d_cachedPropTypes;

	public Composite(String name) {
		super(name);
		d_members = new LinkedIdentityHashSet<ICompElement>();
		d_cachedPropTypes = new HashMap<Integer, Set<Object>>(4);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
	ClassNotFoundException {
		stream.defaultReadObject();
		// Transient fields come back null after deserialization, so the type cache must be
		// rebuilt; the props cache is created lazily anyway.
		if (d_cachedPropTypes == null) {
			d_cachedPropTypes = new HashMap<Integer, Set<Object>>();
		}
	}

	/**
	 * A parent's aggregated values come from this group's values, so invalidation must walk all
	 * the way up the parent chain.
	 */
	protected void markPropsCacheDirty() {
		d_cachedProps = null;
		Object parent = getParent();
		if (parent instanceof Composite<?>) {
			((Composite<?>)parent).markPropsCacheDirty();
		}
	}

	private void markTypesCacheDirty() {
		d_cachedPropTypes.clear();
		Object parent = getParent();
		if (parent instanceof Composite<?>) {
			((Composite<?>)parent).markTypesCacheDirty();
		}
	}

	private Map<Object,Object> getCachedProps() {
		if (d_cachedProps == null) {
			d_cachedProps = new HashMap<Object, Object>();
		}
		return d_cachedProps;
	}

	/**
	 * Subclasses return false for properties whose values change on their own, so every read
	 * recomputes them from the members.
	 */
	protected boolean getCachingAllowed(Object key) {
		return true;
	}

	@SuppressWarnings("rawtypes")
	public Composite newGroup(String name) {
		return new Composite<DataT>(name);
	}

	public boolean canAddGroup() {
		// True unless a subclass's newGroup returns null.
		return newGroup("") != null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void restoreFrom(Object other) {
		Composite<DataT> copy = (Composite<DataT>)other;
		// Membership is diffed both ways against the snapshot, dropping members the snapshot lacks
		// and adding ones only it has. Re-added members are appended after the remaining ones.
		pauseUpdates();
		// if copy is missing children, remove them
		List<DataT> missing, extra;
		missing = new ArrayList<>();
		extra = new ArrayList<>();
		for (ICompElement member : d_members) {
			if (!copy.d_members.contains(member)) {
				missing.add((DataT)member);
			}
		}
		// if copy has extra children, add them
		for (ICompElement member : copy.d_members) {
			if (!d_members.contains(member)) {
				extra.add((DataT)member);
			}
		}
		removeAll(missing);
		addAll(extra);
		resumeUpdates();
	}

	// for implementing restoreFrom
	@Override
	public Object getRestoreObj() {
		@SuppressWarnings("unchecked")
		Composite<DataT> restore = (Composite<DataT>)clone();
		// clone starts with an empty member set, so the current members are copied in; the
		// snapshot holds the same member objects.
		restore.d_members.addAll(d_members);
		return restore;
	}

	@Override
	public Object clone() {
		try {
			@SuppressWarnings("unchecked")
			Composite<DataT> clone = (Composite<DataT>)super.clone();
			// super.clone copies fields shallowly, so without fresh collections the clone would
			// share this group's member set and type cache.
			clone.d_members = new LinkedIdentityHashSet<ICompElement>();
			clone.d_cachedPropTypes = new HashMap<Integer, Set<Object>>(4);
			clone.markPropsCacheDirty();
			clone.markTypesCacheDirty();
			return clone;
		} catch (Throwable ex) {
			// Any failure, checked or not, is rethrown unchanged without being declared.
			throw sneakyThrow(ex);
		}
	}

	public Predicate<ICompElement> getFilter() {
		return Filters.acceptAll();
	}

	@SuppressWarnings("unchecked")
	public void reorder(Collection<? extends DataT> all) {
		// all must hold exactly the current members in a new order; this is checked only by the
		// assert.
		assert d_members.containsAll(all) && d_members.size() == all.size();
		d_members.clear();
		d_members.addAll((Collection<? extends ICompElement>) all);
		changedEvt(MerlinData.CHILDREN_CHANGED);
	}

	public boolean containsAny(Collection<? extends DataT> newMembers) {
		for (DataT obj : newMembers) {
			if (d_members.contains(obj)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public void insert(Collection<? extends DataT> newMembers, int pos) {
		if (newMembers.isEmpty()) {
			return;
		}
		assert !containsAny(newMembers);
		// pos ranges over 0 to size; pos equal to size simply appends. Otherwise the list is
		// rebuilt, e.g. [A,B,C] with [X,Y] at 1 becomes [A,X,Y,B,C].
		if (pos == d_members.size()) {
			addAll(newMembers);
		} else {
			List<ICompElement> members = new ArrayList<>(d_members);
			members.addAll(pos, (Collection<? extends ICompElement>) newMembers);
			d_members.clear();
			d_members.addAll(members);
			markPropsCacheDirty();
			markTypesCacheDirty();
			super.addChildren(newMembers);
		}
	}

	public void insert(DataT[] newMembers, int[] pos) {
		if (newMembers.length == 0) {
			return;
		}
		assert !containsAny(Arrays.asList(newMembers));
		assert newMembers.length <= pos.length;
		List<ICompElement> members = new ArrayList<>(d_members);
		// Each index applies to the list that already holds the earlier inserts. Example: [A,B]
		// with X,Y at positions 0,2 gives [X,A,B], then [X,A,Y,B].
		for (int cnt = 0; cnt < newMembers.length; cnt++) {
			members.add(pos[cnt], newMembers[cnt]);
		}
		d_members.clear();
		d_members.addAll(members);
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(newMembers);

	}

	public int indexOf(DataT toFind) {
		int ret = 0;
		for (Object obj : d_members) {
			// Matches by identity, counting positions in iteration order; -1 if absent.
			if (obj == toFind) {
				return ret;
			} else {
				++ret;
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object propType, T prop) {
		// The name belongs to the group itself and is not passed on to members.
		if (propType == NamedMerlinObj.NAME) {
			setName((String)prop);
		} else {
			// Updates are paused so the member changes and this group's change event go out as one
			// batch.
			pauseUpdates();
			setProperty(propType, prop, d_members);
			markPropsCacheDirty();
			changedEvt(propType);
			resumeUpdates();
		}
	}

	public static <T> void setProperty(Object propType, T prop, Collection<? extends ICompElement> allMembers) {
		for (ICompElement member : allMembers) {
			member.setProperty(propType, prop);
		}
	}

	@Override
	public Object getProperty(Object propType) {
		if (propType == NamedMerlinObj.NAME) {
			return getName();
		}
		boolean allowCaching = getCachingAllowed(propType);
		Object prop;
		if (!allowCaching) {
			// NOTE: if prop acts dynamically, then caching can cause problems
			prop = getProperty(propType, d_members);
		} else {
			Map<Object, Object> cache = getCachedProps();
			// containsKey is used so that a cached null value still counts as a hit.
			if (cache.containsKey(propType)) {
				prop = cache.get(propType);
			} else {
				prop = getProperty(propType, d_members);
				cache.put(propType, prop);
			}
		}
		return prop;
	}

	public static Object getProperty(Object propType, Collection<? extends ICompElement> allMembers) {
		if (allMembers.isEmpty()) {
			return NOT_SUPPORTED;
		}
		// Members returning NOT_SUPPORTED are skipped, one NON_UNIFORM ends the loop at once, and
		// the first supported value must match all later ones. Example: 2.0, NOT_SUPPORTED, 2.0
		// gives 2.0, while 2.0 and 3.0 give NON_UNIFORM.
		Object prop = NOT_SUPPORTED;
		for (ICompElement member : allMembers) {
			Object memberprop = member.getProperty(propType);
			if (memberprop == NON_UNIFORM) {
				return NON_UNIFORM;
			} else if (memberprop != NOT_SUPPORTED) {
				if (prop == NOT_SUPPORTED) {
					prop = memberprop;
				} else if (!theUtil.equal(prop, memberprop)) {
					return NON_UNIFORM;
				}
			}
		}
		return prop;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<Object> getPropTypes(int selection) {
		if (MerlinUtil.test(selection, 1)) {
			return PROP_TYPES;
		}
		Set<Object> cache = d_cachedPropTypes.get(selection);
		if (cache == null) {
			cache = getPropTypes(selection, d_members);

			// The static helper may return an immutable empty set, so the result is copied into a
			// new set before the group's own types are added.
			Set<Object> common = getPropTypes(1);
			if (!common.isEmpty()) {
				cache = new LinkedHashSet<Object>(cache);
				cache.addAll(common);
			}
			d_cachedPropTypes.put(selection, cache);
		}
		return cache;
	}

	public static Set<Object> getPropTypes(int selection, ICompElement... members) {
		return getPropTypes(selection, Arrays.asList(members));
	}

	public static Set<Object> getPropTypes(int selection, Collection<? extends ICompElement> allMembers) {
		// With bit 2, the result is the types every member shares plus the group-level types of
		// nested groups. Members with {A,B} and {B,C} give {B} plus those types. Without bit 2 it
		// is the union, {A,B,C}. If the intersection empties early, only the group-level union is
		// returned.
		if (MerlinUtil.test(selection, 2)) {
			if (allMembers.isEmpty()) {
				return Collections.emptySet();
			}
			Set<Object> unionProps = new LinkedHashSet<Object>();
			for (Composite<?> g : theUtil.filter(allMembers, Composite.class)) {
				unionProps.addAll(g.getPropTypes(1));
			}
			Iterator<? extends ICompElement> members = allMembers.iterator();
			Set<Object> intersectProps = new LinkedHashSet<Object>(members.next().getPropTypes(selection));
			while (members.hasNext()) {
				intersectProps.retainAll(members.next().getPropTypes(selection));
				if (intersectProps.isEmpty()) {
					return unionProps;
				}
			}
			intersectProps.addAll(unionProps);
			return intersectProps;
		} else {
			Set<Object> props = new LinkedHashSet<Object>();
			for (ICompElement comp : allMembers) {
				props.addAll(comp.getPropTypes(selection));
			}
			return props;
		}
	}

	public boolean contains(ICompElement member) {
		return d_members.contains(member);
	}

	public boolean containsDeep(ICompElement member) {
		// Depth-first search that checks direct members before going into nested groups.
		if (d_members.contains(member)) {
			return true;
		}
		for (Composite<?> c : getComposites()) {
			if (c.containsDeep(member)) {
				return true;
			}
		}
		return false;
	}

	public Collection<ICompElement> getMembers() {
		// Returns the internal set itself; changing it directly skips the cache clearing and child
		// bookkeeping done by add and remove.
		return d_members;
	}

	public <T> Collection<T> getMembers(Class<T> type) {
		return theUtil.filter(d_members, type);
	}

	public Collection<Composite<DataT>> getComposites() {
		// Copied into a new list so callers may change membership while iterating.
		return new ArrayList(getMembers(Composite.class));
	}

	public Collection<ICompElement> getDeepMembers() {
		return flatten();
	}

	public Collection<ICompElement> flatten() {
		return getDeepMembers(ICompElement.class);
	}

	public <T> Collection<T> getDeepMembers(Class<T> type) {
		return flatten(type);
	}

	public <T> Collection<T> flatten(Class<T> type) {
		return MerlinUtil.flatten(d_members, type);
	}

	public <T> Collection<T> flatten(Class<T> type, Predicate<T> filter) {
		return MerlinUtil.flatten(d_members, type, filter);
	}

	public Collection<Composite> getDeepNodes() {
		return getDeepMembers(Composite.class);
	}

	@SuppressWarnings("unchecked")
	public static MerlinData getDomain(Collection<? extends ICompElement> allMembers) {
		if (allMembers == null) {
			return null;
		} else {
			Iterator<? extends ICompElement> iter = allMembers.iterator();
			if (iter.hasNext()) {
				return (MerlinData)iter.next().getDomain();
			} else {
				return null;
			}
		}
	}

	public void clear() {
		pauseUpdates();
		// The old members are copied before clearing so removeChildren still receives them.
		ArrayList<ICompElement> toRemove = new ArrayList<>(d_members);
		d_members.clear();
		super.removeChildren(toRemove);
		markPropsCacheDirty();
		markTypesCacheDirty();
		resumeUpdates();
	}

	public boolean isEmpty() {
		return d_members.isEmpty();
	}

	public void prune() {
		pauseUpdates();
		// Nested groups are pruned first, so a group holding only empty groups becomes empty and
		// is removed as well. The copy allows removal while iterating.
		for (Composite<?> group : new ArrayList<>(getMembers(Composite.class))) {
			group.prune();
			if (group.isEmpty()) {
				remove(group);
			}
		}
		resumeUpdates();
	}

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return d_members;
	}

	public void add(ICompElement obj) {
		// A member the filter rejects is only logged; it is still added.
		if (!getFilter().test(obj)) {
			System.err.println("Adding non-accepted object to group: [group="+getName()+"], [object="+obj.getName()+"]");
		}
		d_members.add(obj);
		markPropsCacheDirty();
		markTypesCacheDirty();
		super.addChildren(obj);
	}

	public void addAll(Collection<? extends ICompElement> allObjs) {
		pauseUpdates();
		for (ICompElement obj : allObjs) {
			add(obj);
		}
		resumeUpdates();
	}

	public boolean remove(ICompElement obj) {
		boolean ret = d_members.remove(obj);
		if (ret) {
			super.removeChild(obj);
			markPropsCacheDirty();
			markTypesCacheDirty();
		}
		return ret;
	}

	public boolean removeAll(Collection<? extends ICompElement> allObjs) {
		boolean ret = false;
		pauseUpdates();
		for (ICompElement obj : allObjs) {
			// The result is true if at least one object was a member and got removed.
			ret |= remove(obj);
		}
		resumeUpdates();
		return ret;
	}

	public static Composite<ICompElement> findParent(Composite<ICompElement> haystack, ICompElement needle) {
		// Direct children go to the tail and are taken from the head, so the search runs
		// breadth-first. It returns the closest group that directly contains needle, haystack
		// included, or null.
		Deque<Composite<ICompElement>> stack = new ArrayDeque<>();
		stack.addFirst(haystack);
		while (!stack.isEmpty()) {
			Composite<ICompElement> current = stack.removeFirst();
			if (current.contains(needle)) {
				return current;
			} else {
				stack.addAll(current.getComposites());
			}
		}
		return null;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Accepts non-group elements and groups whose getDeepMembers is non-empty.
	 */
	private static final Predicate<ICompElement> s_deepEmptyFilter = new Predicate<ICompElement>() {
		@Override
		public boolean test(ICompElement arg) {
			if (arg instanceof Composite<?>) {
				return !((Composite<?>)arg).getDeepMembers().isEmpty();
			} else {
				return true;
			}
		}
	};
}
