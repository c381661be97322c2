/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): builds a run-length list of props (one run per group of primitives); it is itself an IPropsSrc. */
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

public class PropsBuilder implements IPropsSrc {
    private static final long serialVersionUID = 1L;

    private final List<IPrimProps> d_props = new ArrayList<>();
    /** Start index of each run; parallel to d_props. */
    private final List<Integer> d_starts = new ArrayList<>();
    private int d_count;

    public PropsBuilder() {
    }

    public void add(IPrimProps props) {
        add(props, 1);
    }

    public void add(IPrimProps props, int count) {
        if (count <= 0)
            return;
        if (d_props.isEmpty() || !d_props.get(d_props.size() - 1).equals(props)) {
            d_props.add(props);
            d_starts.add(d_count);
        }
        d_count += count;
    }

    public void add(IPropsSrc src, int count) {
        for (int i = 0, n; i < count; i += n) {
            n = Math.max(1, Math.min(src.getUniformCount(i, count - i), count - i));
            add(src.get(i), n);
        }
    }

    public int size() {
        return d_count;
    }

    /** A compact props source for what was added. */
    public IPropsSrc finalizeProps() {
        if (d_props.size() == 1)
            return new UniformProps(d_props.get(0));
        PropsBuilder rv = new PropsBuilder();
        rv.d_props.addAll(d_props);
        rv.d_starts.addAll(d_starts);
        rv.d_count = d_count;
        return rv;
    }

    private int run(int primIndex) {
        int lo = 0, hi = d_starts.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (d_starts.get(mid) <= primIndex)
                lo = mid;
            else
                hi = mid - 1;
        }
        return lo;
    }

    @Override
    public IPrimProps get(int primIndex) {
        if (d_props.isEmpty())
            return DisplayGeom.DEF_PROPS;
        return d_props.get(run(Math.max(primIndex, 0)));
    }

    @Override
    public int getUniformCount(int start, int maxCount) {
        if (d_props.isEmpty())
            return Math.max(maxCount, 1);
        int r = run(Math.max(start, 0));
        if (r == d_props.size() - 1)
            return Math.max(maxCount, 1);
        return Math.max(1, Math.min(maxCount, d_starts.get(r + 1) - start));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropsBuilder))
            return false;
        PropsBuilder b = (PropsBuilder) o;
        return d_count == b.d_count && d_props.equals(b.d_props) && d_starts.equals(b.d_starts);
    }

    @Override
    public int hashCode() {
        return d_props.hashCode() * 31 + d_starts.hashCode();
    }
}
