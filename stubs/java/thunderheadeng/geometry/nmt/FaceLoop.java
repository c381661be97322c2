/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): a closed loop of edge uses bounding a face (outer loop or hole). */
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FaceLoop implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Ordered edge uses; each use ends where the next one starts. */
    public List<EdgeUse> edges = new ArrayList<EdgeUse>();
}
