/* Stand-in for the vendor's thunderheadeng.util library (not available): query view of the changes recorded for one or more object classes. */
package thunderheadeng.util;

import java.util.Collection;
import java.util.Set;

@SuppressWarnings("rawtypes")
public interface IEventRecord {
    /** Objects changed with any of the given change types (no types = any change). */
    Set getChangedObjs(Object... changeTypes);

    boolean hasChangedObjs(Object... changeTypes);

    Set getAddedObjs();

    Set getRemovedObjs();

    boolean hasAddedObjs();

    boolean hasRemovedObjs();

    boolean containsChange(Object changeType);

    /** Objects changed with at least one change type that is not one of the given types. */
    Set getChangedNotOfType(Object... changeTypes);

    /** True when every change type recorded is one of the given types; added and removed objects are not change types. */
    boolean areChangesExclusiveTo(Object... changeTypes);

    boolean areChangesExclusiveTo(Set<Object> changeTypes);

    /** True when something changed and nothing was added or removed. */
    boolean areChangesOnly();

    boolean isChanged(Object obj);

    /** True when anything at all was recorded. */
    boolean isModified();

    /** The change-type tokens recorded. */
    Collection<Object> getChanges();
}
