/* Stand-in for the vendor's thunderheadeng.geometry library (not available): geometry that offers manipulation handles. */
package thunderheadeng.geometry.manip;

import java.util.Collection;

public interface IManipulatable {
    Collection<? extends IHandle> generateManipHandles();
}
