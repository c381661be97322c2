/* Stand-in for the vendor's thunderheadeng.geometry library (not available): group of geometry objects. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;

/** Handles of manipulatable children are offered as the group's handles. */
public class GeomGroup extends ACompositeGeom implements IManipulatable {
    private static final long serialVersionUID = 1L;

    public final List<? extends IGeom> children;

    public GeomGroup(List<? extends IGeom> children) {
        this.children = Collections.unmodifiableList(new ArrayList<IGeom>(children));
    }

    @Override
    protected List<? extends IGeom> parts() {
        return children;
    }

    @Override
    public IGeom optimize(IPointOptimizer opt) {
        List<IGeom> c = new ArrayList<>(children.size());
        for (IGeom g : children)
            c.add(g.optimize(opt));
        return new GeomGroup(c);
    }

    @Override
    public IGeom transform(Matrix4d m, XformOp op) {
        List<IGeom> c = new ArrayList<>(children.size());
        for (IGeom g : children)
            c.add(g.transform(m, op));
        return new GeomGroup(c);
    }

    @Override
    public boolean isShell() {
        for (IGeom g : children)
            if (!g.isShell())
                return false;
        return !children.isEmpty();
    }

    @Override
    public Collection<? extends IHandle> generateManipHandles() {
        List<IHandle> h = new ArrayList<>();
        for (IGeom g : children)
            if (g instanceof IManipulatable)
                h.addAll(((IManipulatable) g).generateManipHandles());
        return h;
    }
}
