/* Stand-in for the vendor's thunderheadeng.geometry library (not available): geometry placed by a retained transform. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;

/** Queries and picks run on the collapsed (transform-baked) child, which is cached. */
public class TransformedGeom extends ACompositeGeom {
    private static final long serialVersionUID = 1L;

    public final Matrix4d xform;
    public final IGeom child;
    private transient List<IGeom> d_parts;

    public TransformedGeom(Matrix4d xform, IGeom child) {
        this.xform = new Matrix4d(xform);
        this.child = child;
    }

    public Matrix4d getTransform() {
        return new Matrix4d(xform);
    }

    public IGeom getChild() {
        return child;
    }

    /** The child with the transform baked in. */
    public IGeom collapse() {
        if (child instanceof TransformedGeom) {
            TransformedGeom t = (TransformedGeom) child;
            Matrix4d m = new Matrix4d(xform);
            m.mul(t.xform);
            return new TransformedGeom(m, t.child).collapse();
        }
        return child.transform(xform, XformOp.EXPLODED);
    }

    @Override
    protected List<? extends IGeom> parts() {
        if (d_parts == null) {
            List<IGeom> p = new ArrayList<>(1);
            p.add(collapse());
            d_parts = p;
        }
        return d_parts;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> out) {
        IGeom c = parts().get(0);
        if (c.canExplode())
            return c.explode(out);
        out.add(c);
        return out;
    }

    @Override
    public IDOF getDOF() {
        return child.getDOF();
    }

    @Override
    public IGeom optimize(IPointOptimizer opt) {
        return new TransformedGeom(xform, child.optimize(opt));
    }

    @Override
    public IGeom transform(Matrix4d m, XformOp op) {
        Matrix4d r = new Matrix4d(m);
        r.mul(xform);
        TransformedGeom t = new TransformedGeom(r, child);
        return op == XformOp.EXPLODED ? t.collapse() : t;
    }

    @Override
    public boolean isShell() {
        return child.isShell();
    }

    @Override
    public boolean isAxisAlignedBlock(Matrix4d m) {
        Matrix4d r = new Matrix4d(m);
        r.mul(xform);
        return child.isAxisAlignedBlock(r);
    }
}
