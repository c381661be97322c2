/* Stand-in for the vendor's thunderheadeng.geometry library (not available): base of leaf primitives (a primitive explodes to itself). */
package thunderheadeng.geometry.objs;

import java.util.Collection;

import javax.vecmath.Matrix4d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

public abstract class APrimitive implements IPrimitive {
    private static final long serialVersionUID = 1L;

    /** The primitive flag of this kind: 1 face, 2 curve, 4 point. */
    protected abstract int primFlag();

    @Override
    public int getNumPrims(int primFlags) {
        return (primFlags & primFlag()) != 0 ? 1 : 0;
    }

    @Override
    public boolean canExplode() {
        return false;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> out) {
        out.add(this);
        return out;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public IGeom transform(Matrix4d m, XformOp op) {
        return transform(m);
    }

    @Override
    public boolean isShell() {
        return false;
    }

    @Override
    public boolean isAxisAlignedBlock(Matrix4d m) {
        return false;
    }

    @Override
    public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
        Containment c = test == null ? Containment.INSIDE : test.test(getBoundingBox(new AABox()));
        if (c != Containment.OUTSIDE)
            result.mark(this, c);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        result.mark(this, Containment.INSIDE);
    }
}
