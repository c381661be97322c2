/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): one props entry per primitive. */
package thunderheadeng.scene3d.geom;

import java.util.Arrays;

public class FlattenedProps implements IPropsSrc {
    private static final long serialVersionUID = 1L;

    private final IPrimProps[] d_props;

    public FlattenedProps(IPrimProps[] props) {
        d_props = props.clone();
    }

    @Override
    public IPrimProps get(int primIndex) {
        if (d_props.length == 0)
            return DisplayGeom.DEF_PROPS;
        return d_props[Math.max(0, Math.min(primIndex, d_props.length - 1))];
    }

    @Override
    public int getUniformCount(int start, int maxCount) {
        if (start >= d_props.length - 1)
            return Math.max(maxCount, 1);
        IPrimProps p = get(start);
        int n = 1;
        while (n < maxCount && start + n < d_props.length && d_props[start + n].equals(p))
            ++n;
        return n;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlattenedProps && Arrays.equals(d_props, ((FlattenedProps) o).d_props);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(d_props);
    }
}
