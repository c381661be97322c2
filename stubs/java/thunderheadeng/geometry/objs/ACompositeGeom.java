/* Stand-in for the vendor's thunderheadeng.geometry library (not available): base of geometry made of other geometry. */
package thunderheadeng.geometry.objs;

import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

/** Bounds, counts, searches and picks delegate to {@link #parts()}. */
public abstract class ACompositeGeom implements IGeom {
    private static final long serialVersionUID = 1L;

    /** The direct parts of this geometry. */
    protected abstract List<? extends IGeom> parts();

    @Override
    public AABox getBoundingBox(AABox accum) {
        if (accum == null)
            accum = new AABox();
        for (IGeom g : parts()) {
            AABox b = g.getBoundingBox(accum);
            if (b != accum)
                accum.add(b);
        }
        return accum;
    }

    @Override
    public int getNumPrims(int primFlags) {
        int n = 0;
        for (IGeom g : parts())
            n += g.getNumPrims(primFlags);
        return n;
    }

    @Override
    public boolean canExplode() {
        return true;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> out) {
        out.addAll(parts());
        return out;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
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
        for (IGeom g : parts())
            g.find(test, result);
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        for (IGeom g : parts())
            g.getAll(result);
    }

    @Override
    public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull) {
        for (IGeom g : parts())
            if (g.intersectsBox(id, filter, hull))
                return true;
        return false;
    }

    @Override
    public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d start, Point3d end, Vector3d dir,
            ITest<AABox> vol) {
        for (IGeom g : parts())
            g.pickPoints(c, filter, id, start, end, dir, vol);
    }
}
