/* Stand-in for the vendor's thunderheadeng.geometry library (not available): transforms a geometry allows (degrees of freedom). */
package thunderheadeng.geometry.objs;

import java.util.Set;

import javax.vecmath.Matrix4d;

public interface IDOF {
    /** Accepts every transform. */
    IDOF FREE = new IDOF() {
        @Override
        public boolean accept(Matrix4d xform) {
            return true;
        }

        @Override
        public void describeRules(Set<String> out) {
        }
    };

    boolean accept(Matrix4d xform);

    /** Adds human-readable descriptions of the restrictions. */
    void describeRules(Set<String> out);
}
