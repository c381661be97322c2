/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): triangulation of model faces
 * (JTS constrained Delaunay triangulation in the face plane). */
package thunderheadeng.geometry.nmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

final class Triangulator {
    private static final GeometryFactory s_gf = new GeometryFactory();

    /** The vertex loops of the face with internal (twice used) edges and spikes removed, split at touching vertices. */
    static List<List<Point3d>> cleanLoops(Face f) {
        List<List<Point3d>> res = new ArrayList<List<Point3d>>();
        for (FaceLoop l : f.edgeLoops) {
            List<Vertex> vs = new ArrayList<Vertex>();
            for (EdgeUse u : l.edges)
                vs.add(u.v1());
            removeSpikes(vs);
            split(vs, res);
        }
        return res;
    }

    private static void removeSpikes(List<Vertex> vs) {
        boolean changed = true;
        while (changed && vs.size() >= 2) {
            changed = false;
            for (int i = 0; i < vs.size() && vs.size() >= 2; ++i) {
                int n = vs.size();
                Vertex prev = vs.get((i - 1 + n) % n), next = vs.get((i + 1) % n);
                if (vs.get(i) == next) {
                    vs.remove(i);
                    changed = true;
                    break;
                }
                if (prev == next && n >= 3) {
                    // prev -> v -> prev: drop v and the repeated prev
                    vs.remove(i);
                    vs.remove(i % vs.size());
                    changed = true;
                    break;
                }
            }
        }
        if (vs.size() < 3)
            vs.clear();
    }

    /** Splits a loop at repeated vertices into simple loops. */
    private static void split(List<Vertex> vs, List<List<Point3d>> out) {
        for (int i = 0; i < vs.size(); ++i) {
            for (int j = i + 1; j < vs.size(); ++j) {
                if (vs.get(i) == vs.get(j)) {
                    List<Vertex> a = new ArrayList<Vertex>(vs.subList(i, j));
                    List<Vertex> b = new ArrayList<Vertex>(vs.subList(0, i));
                    b.addAll(vs.subList(j, vs.size()));
                    split(a, out);
                    split(b, out);
                    return;
                }
            }
        }
        if (vs.size() >= 3) {
            List<Point3d> l = new ArrayList<Point3d>(vs.size());
            for (Vertex v : vs)
                l.add(v.loc);
            out.add(l);
        }
    }

    static Triangulation triangulate(Face f, double minAngleDeg) {
        PlaneFrame fr = new PlaneFrame(f.plane);
        List<List<Point3d>> loops = cleanLoops(f);
        List<LinearRing> shells = new ArrayList<LinearRing>();
        List<double[]> shellArea = new ArrayList<double[]>();
        List<LinearRing> holes = new ArrayList<LinearRing>();
        Map<Coordinate, Point3d> back = new HashMap<Coordinate, Point3d>();
        for (List<Point3d> l : loops) {
            Coordinate[] cs = new Coordinate[l.size() + 1];
            double a = 0;
            for (int i = 0; i < l.size(); ++i) {
                Point3d p = l.get(i);
                cs[i] = new Coordinate(fr.x(p), fr.y(p));
                back.put(cs[i], p);
            }
            cs[l.size()] = cs[0];
            for (int i = 0; i < l.size(); ++i)
                a += cs[i].x * cs[i + 1].y - cs[i + 1].x * cs[i].y;
            if (Math.abs(a) < 2 * Model.AREA_EPS)
                continue;
            LinearRing r = s_gf.createLinearRing(cs);
            if (a > 0) {
                shells.add(r);
                shellArea.add(new double[] { a });
            } else {
                holes.add(r);
            }
        }
        List<Point3d> verts = new ArrayList<Point3d>();
        Map<Point3d, Integer> index = new HashMap<Point3d, Integer>();
        List<Integer> tris = new ArrayList<Integer>();
        for (int s = 0; s < shells.size(); ++s) {
            Polygon shellPoly = s_gf.createPolygon(shells.get(s));
            List<LinearRing> mine = new ArrayList<LinearRing>();
            for (LinearRing h : holes) {
                if (shellPoly.contains(s_gf.createPoint(h.getCoordinateN(0))) && smallestShell(h, shells) == s)
                    mine.add(h);
            }
            Polygon poly = s_gf.createPolygon(shells.get(s), mine.toArray(new LinearRing[mine.size()]));
            Geometry res;
            try {
                res = ConstrainedDelaunayTriangulator.triangulate(poly);
            } catch (RuntimeException ex) {
                continue;
            }
            for (int i = 0; i < res.getNumGeometries(); ++i) {
                Coordinate[] cs = res.getGeometryN(i).getCoordinates();
                if (cs.length < 3)
                    continue;
                int[] ix = new int[3];
                for (int k = 0; k < 3; ++k) {
                    Point3d p = back.get(new Coordinate(cs[k].x, cs[k].y));
                    if (p == null)
                        p = fr.to3d(cs[k].x, cs[k].y);
                    Integer id = index.get(p);
                    if (id == null) {
                        id = verts.size();
                        verts.add(p);
                        index.put(p, id);
                    }
                    ix[k] = id;
                }
                double a = (cs[1].x - cs[0].x) * (cs[2].y - cs[0].y) - (cs[2].x - cs[0].x) * (cs[1].y - cs[0].y);
                if (a == 0)
                    continue;
                tris.add(ix[0]);
                tris.add(a > 0 ? ix[1] : ix[2]);
                tris.add(a > 0 ? ix[2] : ix[1]);
            }
        }
        int[] ta = new int[tris.size()];
        for (int i = 0; i < ta.length; ++i)
            ta[i] = tris.get(i);
        return new Triangulation(verts.toArray(new Point3d[verts.size()]), ta);
    }

    private static int smallestShell(LinearRing h, List<LinearRing> shells) {
        int best = -1;
        double bestA = Double.MAX_VALUE;
        for (int i = 0; i < shells.size(); ++i) {
            Polygon p = s_gf.createPolygon(shells.get(i));
            if (p.contains(s_gf.createPoint(h.getCoordinateN(0))) && p.getArea() < bestA) {
                bestA = p.getArea();
                best = i;
            }
        }
        return best;
    }
}
