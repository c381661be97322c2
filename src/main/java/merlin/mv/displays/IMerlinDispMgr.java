package merlin.mv.displays;

import java.util.function.Predicate;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.util.Events;

/**
 * An interface to managers that can update themselves.
 */
public interface IMerlinDispMgr<T> extends IDisplayMgr<T> {
	/**
	 * Goes through the events and updates, adds, or removes any changed objects. This
	 * has the guarantee that the events have been stored away already or will be
	 * handled without being lost by the events that these events ultimately cause
	 * to happen.
	 */
	public void update(Events events);

	/**
	 * Updates all objects managed by this object
	 */
	public void updateAll();

	/** Returns the class that this display manager operates on */
	public Class<T> getType();

	/**
	 * Returns the filter used by this object to eliminate objects of a certain type from
	 * being managed by the display
	 */
	public Predicate<T> getFilter();
}
