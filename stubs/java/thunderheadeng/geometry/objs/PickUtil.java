/* Stand-in for the vendor's thunderheadeng.geometry library (not available): shared hit tests of the primitives. */
package thunderheadeng.geometry.objs;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

final class PickUtil {
    private PickUtil() {}

    static boolean accept(IIsectFilter f, Object id, GeomType t) {
        return f == null || f.acceptGeomType(id, t);
    }

    static boolean inVolume(ITest<AABox> vol, Point3d p) {
        return vol == null || vol.test(new AABox(p)) != Containment.OUTSIDE;
    }

    static void pickPoint(IIsectCollector c, IIsectFilter f, Object id, Point3d p, IPrimitive prim, GeomType t,
            ITest<AABox> vol) {
        if (accept(f, id, t) && inVolume(vol, p))
            c.add(id, new Point3d(p), t, prim);
    }

    /** Reports the point of segment ab nearest the ray, when it lies in the pick volume. */
    static void pickSeg(IIsectCollector c, IIsectFilter f, Object id, Point3d a, Point3d b, IPrimitive prim, GeomType t,
            Point3d start, Vector3d dir, ITest<AABox> vol) {
        if (!accept(f, id, t))
            return;
        Point3d onSeg = new Point3d();
        if (!Inter3D.lineLineSegProximity(null, onSeg, start, dir, a, b))
            return;
        if (inVolume(vol, onSeg))
            c.add(id, onSeg, t, prim != null ? prim : new LineSeg(new Point3d(a), new Point3d(b)));
    }

    /** Ray against a polygon face: the face hit, then its edges and vertices. */
    static void pickPoly(IIsectCollector c, IIsectFilter f, Object id, IPolygon poly, Point3d start, Point3d end,
            Vector3d dir, ITest<AABox> vol) {
        if (accept(f, id, GeomType.FACE)) {
            Point3d hit = Inter3D.lineSegPlaneIntersection(start, end, poly.getPlane(), 1e-12);
            if (hit != null && poly.classify(hit, 1e-6).positive)
                c.add(id, hit, GeomType.FACE, poly);
        }
        boolean edges = accept(f, id, GeomType.FACE_EDGE), verts = accept(f, id, GeomType.FACE_VERTEX);
        if (!edges && !verts)
            return;
        for (int l = 0; l < poly.getNumLoops(); ++l) {
            int n = poly.getNumPoints(l);
            for (int i = 0; i < n; ++i) {
                Point3d a = poly.getPoint(l, i), b = poly.getPoint(l, (i + 1) % n);
                if (edges)
                    pickSeg(c, f, id, a, b, null, GeomType.FACE_EDGE, start, dir, vol);
                if (verts && inVolume(vol, a))
                    c.add(id, new Point3d(a), GeomType.FACE_VERTEX, new Point(new Point3d(a)));
            }
        }
    }

    static boolean polyInHull(Object id, IIsectFilter f, ConvexHull hull, IPolygon poly) {
        if (accept(f, id, GeomType.FACE)) {
            Point3d[] outer = new Point3d[poly.getNumPoints(0)];
            for (int i = 0; i < outer.length; ++i)
                outer[i] = poly.getPoint(0, i);
            if (hull.intersectsPoly(outer))
                return true;
        }
        boolean edges = accept(f, id, GeomType.FACE_EDGE), verts = accept(f, id, GeomType.FACE_VERTEX);
        for (int l = 0; l < poly.getNumLoops() && (edges || verts); ++l) {
            int n = poly.getNumPoints(l);
            for (int i = 0; i < n; ++i) {
                Point3d a = poly.getPoint(l, i);
                if (edges && hull.intersectsSeg(a, poly.getPoint(l, (i + 1) % n)))
                    return true;
                if (verts && hull.contains(a))
                    return true;
            }
        }
        return false;
    }

    static double distToSeg(Point3d a, Point3d b, Point3d p) {
        return Inter3D.nearestPointOnLineSeg(a, b, p).distance(p);
    }

    static Vector3d unit(Vector3d v) {
        return Util3D.normalize(v);
    }
}
