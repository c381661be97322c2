/*
 * Attaches objects to a MerlinData domain and detaches them from it, keeping the domain's
 * hierarchy and geometry location index in step and passing the domain down to children. setDomain
 * removes the object from its old domain and then adds it to the new one, with updates paused
 * around each step. Change events bubble to a Composite parent and refresh the geometry index
 * unless they are only selection changes (or, for geometry, visibility changes).
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.gui.ADomainObject;

@SuppressWarnings("serial")
public abstract class AMerlinObj extends ADomainObject<MerlinData> implements IMerlinObj, Serializable {
	static final long serialVersionUID = 1L;

	@Override
	public Collection<? extends IMerlinObj> getChildren() {
		return new ArrayList<>(0);
	}

	public Object getParent() {
		MerlinData domain = getDomain();
		// The parent is looked up in the domain's hierarchy, so a detached object reports no
		// parent.
		return domain != null ? domain.hierarchy.getParent(this) : null;
	}

	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	protected void removeFromDomain(MerlinData domain, IMerlinObj parent) {
		if (this instanceof IMerlinGeomSrc) {
			domain.geomLocation.remove((IMerlinGeomSrc)this);
		}
		for (IMerlinObj child : getChildren()) {
			child.setDomain(null, this);
		}
		removedEvt(this);
		// getDomain() is still the old domain here, because setDomain only replaces it after
		// removal.
		getDomain().hierarchy.removeFromHierarchy(this);
	}

	protected void addToDomain(MerlinData domain, IMerlinObj parent) {
		// This object enters the hierarchy before its children, which are then added with this
		// object as their parent.
		domain.hierarchy.addToHierarchy(parent, this);
		addedEvt(this);
		for (IMerlinObj child : getChildren()) {
			child.setDomain(domain, this);
		}
		if (this instanceof IMerlinGeomSrc) {
			domain.geomLocation.add((IMerlinGeomSrc)this);
		}
	}

	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent) {
		// Reassigning the current domain is a no-op, so nothing is removed or re-added.
		if (!(getDomain() == domain)) {
			if (getDomain() != null) {
				pauseUpdates();
				removeFromDomain(getDomain(), parent);
				resumeUpdates();
			}
			super.setDomain(domain);
			if (domain != null) {
				pauseUpdates();
				addToDomain(getDomain(), parent);
				resumeUpdates();
			}
		}
	}

	protected <T extends IMerlinObj> void addChild(T obj) {
		obj.setDomain(getDomain(), this);
		changedEvt(MerlinData.CHILD_ADDED);
	}

	@SuppressWarnings("unchecked")
	protected <T extends IMerlinObj> void addChildren(T... objs) {
		addChildren(Arrays.asList(objs));
	}

	protected <T extends IMerlinObj> void addChildren(Collection<T> objs) {
		pauseUpdates();
		for (IMerlinObj obj : objs) {
			addChild(obj);
		}
		resumeUpdates();
	}

	protected <T extends IMerlinObj> void removeChild(T obj) {
		obj.setDomain(null, this);
		changedEvt(MerlinData.CHILD_REMOVED);
	}

	@SuppressWarnings("unchecked")
	protected <T extends IMerlinObj> void removeChildren(T... objs) {
		removeChildren(Arrays.asList(objs));
	}

	protected <T extends IMerlinObj> void removeChildren(Collection<T> objs) {
		pauseUpdates();
		for (IMerlinObj obj : objs) {
			removeChild(obj);
		}
		resumeUpdates();
	}

	/**
	 * Compares by identity; an empty change list gives false, while [SELECTION_CHANGED] checked
	 * against SELECTION_CHANGED gives true.
	 */
	protected static boolean changesExclusiveTo(Object[] changesArg, Object... excludables) {
		if (changesArg.length == 0) {
			return false;
		}
		for (Object change : changesArg) {
			boolean foundMatch = false;
			for (Object exclude : excludables) {
				if (change == exclude) {
					foundMatch = true;
					break;
				}
			}
			if (!foundMatch) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean changedEvt(Object... changes) {
		Object parent = getParent();
		// Selection-only changes do not mark the parent changed or dirty its property cache.
		if (parent instanceof Composite && !changesExclusiveTo(changes, MerlinData.SELECTION_CHANGED)) {
			((Composite<?>)parent).changedEvt();
			((Composite<?>)parent).markPropsCacheDirty();
		}
		if (getDomain() != null && this instanceof IMerlinGeomSrc && !changesExclusiveTo(changes, MerlinData.SELECTION_CHANGED,
				MerlinData.VISIBILITY)) {
			getDomain().geomLocation.update((IMerlinGeomSrc)this);
		}
		return super.changedEvt(changes);
	}
}
