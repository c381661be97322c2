/* Stand-in for the vendor's thunderheadeng.geometry library (not available): indexed mesh of points, segments, triangles or quads. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class Mesh implements IGeom {
    private static final long serialVersionUID = 1L;

    public static final byte POLYTYPE_POINTS = 0;
    public static final byte POLYTYPE_LINESEGS = 1;
    public static final byte POLYTYPE_TRIANGLES = 2;
    public static final byte POLYTYPE_QUADS = 3;

    public Point3d[] vertices;
    public int[] indices;
    public byte primtype;

    public Mesh(Point3d[] vertices, int[] indices, byte primtype) {
        this.vertices = vertices;
        this.indices = indices;
        this.primtype = primtype;
    }

    public static int getNumVertsPerElement(byte primtype) {
        return primtype + 1;
    }

    public int getNumElements() {
        return indices.length / getNumVertsPerElement(primtype);
    }

    private int primFlag() {
        return primtype == POLYTYPE_POINTS ? 4 : primtype == POLYTYPE_LINESEGS ? 2 : 1;
    }

    /** Element i as a primitive. */
    public APrimitive getElement(int i) {
        int n = getNumVertsPerElement(primtype), b = i * n;
        switch (primtype) {
        case POLYTYPE_POINTS:
            return new Point(vertices[indices[b]]);
        case POLYTYPE_LINESEGS:
            return new LineSeg(vertices[indices[b]], vertices[indices[b + 1]]);
        case POLYTYPE_TRIANGLES:
            return new Triangle(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]]);
        default:
            return new Quad(vertices[indices[b]], vertices[indices[b + 1]], vertices[indices[b + 2]], vertices[indices[b + 3]]);
        }
    }

    @Override
    public AABox getBoundingBox(AABox accum) {
        if (accum == null)
            accum = new AABox();
        for (int i : indices)
            accum.add(vertices[i]);
        return accum;
    }

    @Override
    public int getNumPrims(int primFlags) {
        return (primFlags & primFlag()) != 0 ? getNumElements() : 0;
    }

    @Override
    public boolean canExplode() {
        return true;
    }

    @Override
    public Collection<IGeom> explode(Collection<IGeom> out) {
        for (int i = 0, n = getNumElements(); i < n; ++i)
            out.add(getElement(i));
        return out;
    }

    @Override
    public IDOF getDOF() {
        return IDOF.FREE;
    }

    @Override
    public Mesh optimize(IPointOptimizer opt) {
        Point3d[] v = new Point3d[vertices.length];
        for (int i = 0; i < v.length; ++i)
            v[i] = opt.getExisting(vertices[i]);
        return new Mesh(v, indices, primtype);
    }

    @Override
    public Mesh transform(Matrix4d m, XformOp op) {
        Point3d[] v = new Point3d[vertices.length];
        for (int i = 0; i < v.length; ++i)
            v[i] = Util3D.xform(m, vertices[i]);
        return new Mesh(v, indices, primtype);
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
        for (int i = 0, n = getNumElements(); i < n; ++i) {
            APrimitive p = getElement(i);
            Containment c = test == null ? Containment.INSIDE : test.test(p.getBoundingBox(new AABox()));
            if (c != Containment.OUTSIDE)
                result.mark(p, c);
        }
    }

    @Override
    public void getAll(IResult<? super IPrimitive> result) {
        for (int i = 0, n = getNumElements(); i < n; ++i)
            result.mark(getElement(i), Containment.INSIDE);
    }

    @Override
    public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull hull) {
        if (hull.test(getBoundingBox(new AABox())) == Containment.OUTSIDE)
            return false;
        for (int i = 0, n = getNumElements(); i < n; ++i)
            if (getElement(i).intersectsBox(id, filter, hull))
                return true;
        return false;
    }

    @Override
    public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d start, Point3d end, Vector3d dir,
            ITest<AABox> vol) {
        for (int i = 0, n = getNumElements(); i < n; ++i) {
            APrimitive p = getElement(i);
            if (vol == null || vol.test(p.getBoundingBox(new AABox())) != Containment.OUTSIDE)
                p.pickPoints(c, filter, id, start, end, dir, vol);
        }
    }

    /** A repaired copy: equal vertices merged, elements with invalid indices dropped. */
    public Mesh fix() {
        Map<Point3d, Integer> pool = new HashMap<>();
        List<Point3d> verts = new ArrayList<>();
        int[] remap = new int[vertices.length];
        for (int i = 0; i < vertices.length; ++i) {
            Point3d p = vertices[i];
            if (p == null) {
                remap[i] = -1;
                continue;
            }
            Integer k = pool.get(p);
            if (k == null) {
                k = verts.size();
                pool.put(p, k);
                verts.add(p);
            }
            remap[i] = k;
        }
        int nv = getNumVertsPerElement(primtype);
        int[] ind = new int[indices.length - indices.length % nv];
        int k = 0;
        for (int e = 0; e + nv <= indices.length; e += nv) {
            boolean ok = true;
            for (int j = 0; j < nv; ++j) {
                int i = indices[e + j];
                ok &= i >= 0 && i < remap.length && remap[i] >= 0;
            }
            if (!ok)
                continue;
            for (int j = 0; j < nv; ++j)
                ind[k++] = remap[indices[e + j]];
        }
        int[] fin = new int[k];
        System.arraycopy(ind, 0, fin, 0, k);
        return new Mesh(verts.toArray(new Point3d[verts.size()]), fin, primtype);
    }
}
