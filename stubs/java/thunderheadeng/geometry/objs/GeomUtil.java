/* Stand-in for the vendor's thunderheadeng.geometry library (not available): flattening, conversion and grouping of geometry. */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

public final class GeomUtil {
    private GeomUtil() {}

    /** All leaf parts of the geometry (recursing through containers) that are instances of one of the types. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> List<T> explode(IGeom g, Class<? extends T>... types) {
        List<T> out = new ArrayList<>();
        explode(g, types, (List<Object>) out);
        return out;
    }

    private static void explode(IGeom g, Class<?>[] types, List<Object> out) {
        if (g == null)
            return;
        for (Class<?> c : types) {
            if (c.isInstance(g)) {
                out.add(g);
                return;
            }
        }
        if (!g.canExplode())
            return;
        for (IGeom c : g.explode(new ArrayList<IGeom>()))
            if (c != g)
                explode(c, types, out);
    }

    /** Every curve and face boundary of the geometry as line segments (curves flattened within tol). */
    public static Collection<LineSeg> convertToLineSegs(double tol, IGeom g) {
        List<LineSeg> out = new ArrayList<>();
        for (IPrimitive p : GeomUtil.<IPrimitive>explode(g, IPrimitive.class)) {
            if (p instanceof LineSeg) {
                out.add((LineSeg) p);
            } else if (p instanceof ICurve) {
                addSegs(((ICurve) p).getSegments(tol), out);
            } else if (p instanceof IFace) {
                List<ICurve> bnd = new ArrayList<>();
                ((IFace) p).getBoundary(bnd);
                for (ICurve c : bnd) {
                    if (c instanceof LineSeg)
                        out.add((LineSeg) c);
                    else
                        addSegs(c.getSegments(tol), out);
                }
            }
        }
        return out;
    }

    private static void addSegs(Mesh m, List<LineSeg> out) {
        if (m == null || m.primtype != Mesh.POLYTYPE_LINESEGS)
            return;
        for (int i = 0; i + 1 < m.indices.length; i += 2)
            out.add(new LineSeg(m.vertices[m.indices[i]], m.vertices[m.indices[i + 1]]));
    }

    /** Triangulation of a face (curved boundaries flattened within tol). */
    public static List<Triangle> convertToTriangles(double tol, IFace face) {
        if (face instanceof IPolygon)
            return Triangulator.triangulate((IPolygon) face);
        if (face instanceof IPlanarFace) {
            IPolygon p = ((IPlanarFace) face).toPoly(tol);
            if (p != null)
                return Triangulator.triangulate(p);
        }
        List<Triangle> out = new ArrayList<>();
        Mesh m = face.triangulate(tol);
        if (m != null && m.primtype == Mesh.POLYTYPE_TRIANGLES)
            for (int i = 0, n = m.getNumElements(); i < n; ++i)
                out.add((Triangle) m.getElement(i));
        return out;
    }

    public static Collection<? extends IPolygon> getTriangles(double tol, IFace... faces) {
        List<Triangle> out = new ArrayList<>();
        for (IFace f : faces)
            out.addAll(convertToTriangles(tol, f));
        return out;
    }

    /** A group of the geometry, or the single element itself. */
    public static IGeom group(List<? extends IGeom> geoms) {
        if (geoms.isEmpty())
            return EmptyGeom.INSTANCE;
        if (geoms.size() == 1)
            return geoms.get(0);
        return new GeomGroup(geoms);
    }

    public static IGeom group(IGeom... geoms) {
        return group(Arrays.asList(geoms));
    }

    /** True if the geometry has no primitives. */
    public static boolean isEmpty(IGeom g) {
        return g == null || g == EmptyGeom.INSTANCE || g.getNumPrims(7) == 0;
    }

    public static ICurve generatePathCatmullRom(List<Point3d> pts, boolean loop, CatmullRomSpline.Type type) {
        return new CatmullRomSpline(new ArrayList<>(pts), loop, type);
    }

    /** The rotation part of the transform, or null when it has none. */
    public static AxisAngle4d getRotation(Matrix4d m) {
        Matrix3d r = new Matrix3d();
        m.getRotationScale(r);
        double sx = Math.sqrt(r.m00 * r.m00 + r.m10 * r.m10 + r.m20 * r.m20);
        double sy = Math.sqrt(r.m01 * r.m01 + r.m11 * r.m11 + r.m21 * r.m21);
        double sz = Math.sqrt(r.m02 * r.m02 + r.m12 * r.m12 + r.m22 * r.m22);
        if (sx == 0 || sy == 0 || sz == 0)
            return null;
        if (r.determinant() < 0)
            sz = -sz;
        Matrix3d u = new Matrix3d(r.m00 / sx, r.m01 / sy, r.m02 / sz, r.m10 / sx, r.m11 / sy, r.m12 / sz, r.m20 / sx,
                r.m21 / sy, r.m22 / sz);
        AxisAngle4d a = new AxisAngle4d();
        a.set(u);
        if (Math.abs(a.angle) < 1e-12)
            return null;
        return a;
    }
}
