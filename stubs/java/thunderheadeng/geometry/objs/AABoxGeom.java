/* Stand-in for the vendor's thunderheadeng.geometry library (not available): axis-aligned box solid (six quad faces). */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;

public class AABoxGeom extends ACompositeGeom {
    private static final long serialVersionUID = 1L;

    public final Point3d min, max;
    public final int flags;
    private transient List<IGeom> d_faces;

    public AABoxGeom(AABox box) {
        this(box.getMin(), box.getMax(), 0);
    }

    public AABoxGeom(Point3d min, Point3d max, int flags) {
        this.min = new Point3d(Math.min(min.x, max.x), Math.min(min.y, max.y), Math.min(min.z, max.z));
        this.max = new Point3d(Math.max(min.x, max.x), Math.max(min.y, max.y), Math.max(min.z, max.z));
        this.flags = flags;
    }

    public AABox getBox() {
        return new AABox(min, max);
    }

    /** The six faces (minX, maxX, minY, maxY, minZ, maxZ), normals pointing out. */
    @Override
    protected List<? extends IGeom> parts() {
        if (d_faces == null) {
            List<IGeom> f = new ArrayList<>(6);
            for (Point3d[] q : getBox().getFaces())
                f.add(new Quad(q[0], q[1], q[2], q[3]));
            d_faces = f;
        }
        return d_faces;
    }

    @Override
    public IGeom optimize(IPointOptimizer opt) {
        return this;
    }

    @Override
    public IGeom transform(Matrix4d m, XformOp op) {
        if (isAxisAlignedBlock(m))
            return new AABoxGeom(Util3D.xform(m, min), Util3D.xform(m, max), flags);
        List<IGeom> f = new ArrayList<>(6);
        for (IGeom g : parts())
            f.add(((Quad) g).transform(m));
        return new GeomGroup(f);
    }

    @Override
    public boolean isShell() {
        return true;
    }

    /** True if the transform keeps the box axis aligned (no rotation other than axis swaps). */
    @Override
    public boolean isAxisAlignedBlock(Matrix4d m) {
        if (m == null)
            return true;
        double[][] r = { { m.m00, m.m01, m.m02 }, { m.m10, m.m11, m.m12 }, { m.m20, m.m21, m.m22 } };
        for (int c = 0; c < 3; ++c) {
            int nz = 0;
            for (int row = 0; row < 3; ++row)
                if (Math.abs(r[row][c]) > 1e-12)
                    ++nz;
            if (nz != 1)
                return false;
        }
        return m.m30 == 0 && m.m31 == 0 && m.m32 == 0;
    }
}
