/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): the same props for every primitive. */
package thunderheadeng.scene3d.geom;

import java.util.Objects;

public class UniformProps implements IPropsSrc {
    private static final long serialVersionUID = 1L;

    private final IPrimProps d_props;

    public UniformProps(IPrimProps props) {
        d_props = props;
    }

    public IPrimProps getProps() {
        return d_props;
    }

    @Override
    public IPrimProps get(int primIndex) {
        return d_props;
    }

    @Override
    public int getUniformCount(int start, int maxCount) {
        return Math.max(maxCount, 1);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UniformProps && Objects.equals(d_props, ((UniformProps) o).d_props);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(d_props);
    }
}
