/* Stand-in for the vendor's thunderheadeng.geometry library (not available): polygon-with-holes triangulation (JTS constrained Delaunay). */
package thunderheadeng.geometry.objs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;
import org.locationtech.jts.triangulate.polygon.PolygonTriangulator;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;

final class Triangulator {
    private static final GeometryFactory s_gf = new GeometryFactory();

    private Triangulator() {}

    /** Triangles covering the polygon, wound like the polygon's outer loop. */
    static List<Triangle> triangulate(IPolygon poly) {
        List<Triangle> out = new ArrayList<>();
        if (poly instanceof Triangle) {
            out.add((Triangle) poly);
            return out;
        }
        Plane3d plane = poly.getPlane();
        Vector3d n = plane.getNormal();
        if (n.lengthSquared() == 0 || poly.getNumLoops() == 0)
            return out;
        Matrix4d w2l = Util.getWorldToLocalXform(plane);
        Matrix4d l2w = Util.getLocalToWorldXform(plane);
        Map<Coordinate, Point3d> lookup = new HashMap<>();
        LinearRing shell = null;
        List<LinearRing> holes = new ArrayList<>();
        for (int l = 0; l < poly.getNumLoops(); ++l) {
            List<Coordinate> ring = new ArrayList<>();
            for (int i = 0; i < poly.getNumPoints(l); ++i) {
                Point3d p = poly.getPoint(l, i);
                Point3d q = Util3D.xform(w2l, p);
                Coordinate c = new Coordinate(q.x, q.y);
                if (!ring.isEmpty() && ring.get(ring.size() - 1).equals2D(c))
                    continue;
                lookup.putIfAbsent(c, p);
                ring.add(c);
            }
            if (ring.size() > 1 && ring.get(0).equals2D(ring.get(ring.size() - 1)))
                ring.remove(ring.size() - 1);
            if (ring.size() < 3) {
                if (l == 0)
                    return out;
                continue;
            }
            ring.add(new Coordinate(ring.get(0)));
            LinearRing lr = s_gf.createLinearRing(ring.toArray(new Coordinate[ring.size()]));
            if (l == 0)
                shell = lr;
            else
                holes.add(lr);
        }
        Geometry tris = null;
        try {
            Geometry g = s_gf.createPolygon(shell, holes.toArray(new LinearRing[holes.size()]));
            try {
                tris = ConstrainedDelaunayTriangulator.triangulate(g);
            } catch (RuntimeException e) {
                tris = PolygonTriangulator.triangulate(g);
            }
        } catch (RuntimeException e) {
            tris = null;
        }
        if (tris == null) {
            // fall back to a fan over the outer loop
            int cnt = poly.getNumPoints(0);
            for (int i = 1; i + 1 < cnt; ++i)
                add(out, n, poly.getPoint(0, 0), poly.getPoint(0, i), poly.getPoint(0, i + 1));
            return out;
        }
        for (int i = 0; i < tris.getNumGeometries(); ++i) {
            Coordinate[] cs = tris.getGeometryN(i).getCoordinates();
            if (cs.length < 3)
                continue;
            add(out, n, map(cs[0], lookup, l2w), map(cs[1], lookup, l2w), map(cs[2], lookup, l2w));
        }
        return out;
    }

    private static Point3d map(Coordinate c, Map<Coordinate, Point3d> lookup, Matrix4d l2w) {
        Point3d p = lookup.get(new Coordinate(c.x, c.y));
        return p != null ? p : Util3D.xform(l2w, new Point3d(c.x, c.y, 0));
    }

    private static void add(List<Triangle> out, Vector3d n, Point3d a, Point3d b, Point3d c) {
        Vector3d cr = Util3D.cross(Util3D.vector(a, b), Util3D.vector(a, c));
        if (cr.lengthSquared() == 0)
            return;
        out.add(cr.dot(n) >= 0 ? new Triangle(a, b, c) : new Triangle(a, c, b));
    }

    /** Indexed triangle mesh of the triangles (equal points share an index). */
    static Mesh toMesh(List<? extends Triangle> tris) {
        Map<Point3d, Integer> idx = new LinkedHashMap<>();
        int[] ind = new int[tris.size() * 3];
        int k = 0;
        for (Triangle t : tris)
            for (Point3d p : new Point3d[] { t.p1, t.p2, t.p3 })
                ind[k++] = idx.computeIfAbsent(p, q -> idx.size());
        return new Mesh(idx.keySet().toArray(new Point3d[idx.size()]), ind, Mesh.POLYTYPE_TRIANGLES);
    }
}
