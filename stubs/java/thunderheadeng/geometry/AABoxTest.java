/* Stand-in for the vendor's thunderheadeng.geometry library (not available): spatial test selecting boxes that touch a box. */
package thunderheadeng.geometry;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

public class AABoxTest implements ITest<AABox> {
    private final AABox d_box;
    private final double d_eps;

    public AABoxTest(AABox box, double eps) {
        d_box = box;
        d_eps = eps;
    }

    public AABox getBox() {
        return d_box;
    }

    @Override
    public Containment test(AABox b) {
        return d_box.test(b, d_eps);
    }
}
