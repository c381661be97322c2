/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): iterates the per-primitive texture-coordinate generators of an IUVObj. */
package thunderheadeng.scene3d.geom;

import java.util.Iterator;

public interface IUVPrimIterator extends Iterator<IUVPrim> {
}
