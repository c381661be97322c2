/* Stand-in for the vendor's thunderheadeng.util library (not available): result of theUtil.filter. */
package thunderheadeng.util;

import java.util.Set;

public interface IFilteredCollection<T> extends Set<T> {
    /** True when the source was not empty and every source element passed the filter. */
    boolean isExclusive();
}
