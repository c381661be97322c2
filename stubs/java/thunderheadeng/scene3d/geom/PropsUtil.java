/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): helpers over display props. */
package thunderheadeng.scene3d.geom;

import java.util.Collection;

import thunderheadeng.geometry.objs.IGeom;

public final class PropsUtil {
    private PropsUtil() {
    }

    /** Adds every material the props of the geometry's primitives refer to. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void getReferencedMaterials(IGeom geom, IPropsSrc props, Collection out) {
        if (props == null)
            return;
        int n = geom != null ? geom.getNumPrims(7) : 1;
        for (int i = 0, k; i < Math.max(n, 1); i += k) {
            IPrimProps p = props.get(i);
            k = Math.max(1, props.getUniformCount(i, Math.max(n, 1) - i));
            if (p != null && p.getMaterial() != null && !out.contains(p.getMaterial()))
                out.add(p.getMaterial());
        }
    }
}
