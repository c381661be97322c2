/* Stand-in for the vendor's thunderheadeng.geometry library (not available): geometry with nothing in it (singleton). */
package thunderheadeng.geometry.objs;

import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

public final class EmptyGeom extends ACompositeGeom {
    private static final long serialVersionUID = 1L;

    public static final EmptyGeom INSTANCE = new EmptyGeom();

    private EmptyGeom() {
    }

    @Override
    protected List<? extends IGeom> parts() {
        return Collections.emptyList();
    }

    @Override
    public boolean canExplode() {
        return false;
    }

    @Override
    public IGeom optimize(IPointOptimizer opt) {
        return this;
    }

    @Override
    public IGeom transform(Matrix4d m, XformOp op) {
        return this;
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
