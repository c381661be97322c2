/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): non-manifold planar face model with
 * imprinting. Every edit keeps the model noded (edges split at crossings and T-junctions, coincident vertices and edges
 * shared) and rebuilds the faces of each touched plane from the planar arrangement of its edges; each resulting face
 * carries the union of the groups of the source faces covering it. */
package thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Pair;

public class Model implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Distance under which two vertices are the same and a vertex lies on an edge. */
    static final double EPS = 1e-6;
    /** Distance under which a point lies in a plane. */
    static final double PLANE_EPS = 1e-5;
    /** Tolerance of {@link #compare}. */
    static final double COMPARE_EPS = 1e-5;
    /** Plane distance accepted by the point queries. */
    static final double FIND_EPS = 1e-4;
    static final double AREA_EPS = 1e-10;
    private static final double CELL = 0.05;

    /** Where a point lies relative to a face. */
    public enum FaceClassify {
        INSIDE, ON_EDGE, OUTSIDE
    }

    /** The faces, edges and vertices of one group id. */
    public static class Group implements Serializable {
        private static final long serialVersionUID = 1L;

        public final int id;
        public final Set<Face> faces = new LinkedHashSet<Face>();
        public final Set<Edge> edges = new LinkedHashSet<Edge>();
        public final Set<Vertex> verts = new LinkedHashSet<Vertex>();

        public Group(int id) {
            this.id = id;
        }
    }

    /** Result of {@link #testPointOnFace}: {@code on} when the point lies on the face (inside or on its boundary). */
    public static class PointTest {
        public final FaceClassify classify;
        public final boolean inside, onEdge, on, outside;

        PointTest(FaceClassify c) {
            classify = c;
            inside = c == FaceClassify.INSIDE;
            onEdge = c == FaceClassify.ON_EDGE;
            on = !(outside = c == FaceClassify.OUTSIDE);
        }
    }

    private transient LinkedHashSet<Face> d_faces = new LinkedHashSet<Face>();
    private transient LinkedHashSet<Edge> d_edges = new LinkedHashSet<Edge>();
    private transient LinkedHashSet<Vertex> d_verts = new LinkedHashSet<Vertex>();
    /** Vertex hash grid and face bounds, valid during one edit only. */
    private transient Map<Long, List<Vertex>> d_grid;
    private transient Map<Face, AABox> d_boxes;
    private transient List<Vertex> d_isolated;

    public Model() {
    }

    // ------------------------------------------------------------------ access

    public Collection<Face> getFaces() {
        return d_faces;
    }

    public Collection<Face> getFaces(int group) {
        List<Face> res = new ArrayList<Face>();
        for (Face f : d_faces) {
            if (f.partOfGroup(group))
                res.add(f);
        }
        return res;
    }

    public Collection<Edge> getEdges() {
        return d_edges;
    }

    public Collection<Edge> getEdges(int group) {
        List<Edge> res = new ArrayList<Edge>();
        for (Edge e : d_edges) {
            if (e.partOfGroup(group))
                res.add(e);
        }
        return res;
    }

    public Collection<Vertex> getVerts() {
        return d_verts;
    }

    public Collection<Vertex> getVerts(int group) {
        List<Vertex> res = new ArrayList<Vertex>();
        for (Vertex v : d_verts) {
            if (v.partOfGroup(group))
                res.add(v);
        }
        return res;
    }

    public Group getGroup(int id) {
        return getGroup(id, true, true, true);
    }

    public Group getGroup(int id, boolean faces, boolean edges, boolean verts) {
        Group g = new Group(id);
        if (faces)
            g.faces.addAll(getFaces(id));
        if (edges)
            g.edges.addAll(getEdges(id));
        if (verts)
            g.verts.addAll(getVerts(id));
        return g;
    }

    public boolean isEmpty() {
        return d_faces.isEmpty() && d_edges.isEmpty() && d_verts.isEmpty();
    }

    public AABox getBoundingBox() {
        AABox box = new AABox();
        for (Vertex v : d_verts)
            box.add(v.loc);
        return box;
    }

    // ------------------------------------------------------------------ spatial queries

    public List<Face> findFaces(AABox box) {
        List<Face> res = new ArrayList<Face>();
        for (Face f : d_faces) {
            if (f.getBounds().intersects(box, EPS))
                res.add(f);
        }
        return res;
    }

    public List<Face> findFaces(ITest<?> test) {
        List<Face> res = new ArrayList<Face>();
        for (Face f : d_faces) {
            if (boxTest(test).test(f.getBounds()) != Containment.OUTSIDE)
                res.add(f);
        }
        return res;
    }

    public List<Edge> findEdges(AABox box) {
        List<Edge> res = new ArrayList<Edge>();
        for (Edge e : d_edges) {
            if (new AABox(e.v1.loc).intersects(box, EPS) || edgeBox(e).intersects(box, EPS))
                res.add(e);
        }
        return res;
    }

    public List<Edge> findEdge(ITest<?> test) {
        List<Edge> res = new ArrayList<Edge>();
        for (Edge e : d_edges) {
            if (boxTest(test).test(edgeBox(e)) != Containment.OUTSIDE)
                res.add(e);
        }
        return res;
    }

    public List<Vertex> findVerts(AABox box) {
        List<Vertex> res = new ArrayList<Vertex>();
        for (Vertex v : d_verts) {
            if (box.contains(v.loc, EPS))
                res.add(v);
        }
        return res;
    }

    public List<Vertex> findVerts(ITest<?> test) {
        List<Vertex> res = new ArrayList<Vertex>();
        for (Vertex v : d_verts) {
            if (boxTest(test).test(new AABox(v.loc)) != Containment.OUTSIDE)
                res.add(v);
        }
        return res;
    }

    /** Tests are applied to bounding boxes (raw tests are accepted too). */
    @SuppressWarnings("unchecked")
    private static ITest<AABox> boxTest(ITest<?> t) {
        return (ITest<AABox>) t;
    }

    private static AABox edgeBox(Edge e) {
        return new AABox(Math.min(e.v1.loc.x, e.v2.loc.x), Math.min(e.v1.loc.y, e.v2.loc.y),
                Math.min(e.v1.loc.z, e.v2.loc.z), Math.max(e.v1.loc.x, e.v2.loc.x), Math.max(e.v1.loc.y, e.v2.loc.y),
                Math.max(e.v1.loc.z, e.v2.loc.z));
    }

    // ------------------------------------------------------------------ point queries

    /** Whether two points coincide under the model tolerance. */
    public static boolean compare(Point3d a, Point3d b) {
        return a.distanceSquared(b) <= COMPARE_EPS * COMPARE_EPS;
    }

    /** The face the point lies on (inside or on its boundary), or null. */
    public Face findFace(Point3d p) {
        Pair<Face, FaceClassify> r = findFace(p, NmtUtil.acceptPointsOnFace());
        return r == null ? null : r.v1;
    }

    /** The face the point lies on whose classification the filter accepts (inside preferred), or null. */
    public Pair<Face, FaceClassify> findFace(Point3d p, Predicate<FaceClassify> filter) {
        Face best = null;
        FaceClassify bestC = null;
        double bestD = Double.MAX_VALUE;
        for (Face f : d_faces) {
            double d = Math.abs(new PlaneFrame(f.plane).dist(p));
            if (d > FIND_EPS)
                continue;
            AABox b = f.getBounds();
            if (!b.contains(p, FIND_EPS))
                continue;
            FaceClassify c = classify(f, p);
            if (!filter.test(c))
                continue;
            boolean better = best == null || c == FaceClassify.INSIDE && bestC != FaceClassify.INSIDE
                    || (c == FaceClassify.INSIDE) == (bestC == FaceClassify.INSIDE) && d < bestD;
            if (better) {
                best = f;
                bestC = c;
                bestD = d;
            }
        }
        return best == null ? null : new Pair<Face, FaceClassify>(best, bestC);
    }

    /** Tests the point, projected onto the face plane, against the face. */
    public PointTest testPointOnFace(Face f, Point3d p) {
        return new PointTest(classify(f, p));
    }

    /** Classifies the point (projected onto the face plane) against the face loops. */
    static FaceClassify classify(Face f, Point3d p) {
        PlaneFrame fr = new PlaneFrame(f.plane);
        List<double[]> segs = segs2d(fr, f);
        double x = fr.x(p), y = fr.y(p);
        if (PlaneFrame.distSq(segs, x, y) <= EPS * EPS)
            return FaceClassify.ON_EDGE;
        return PlaneFrame.inside(segs, x, y) ? FaceClassify.INSIDE : FaceClassify.OUTSIDE;
    }

    static List<double[]> segs2d(PlaneFrame fr, Face f) {
        List<double[]> segs = new ArrayList<double[]>();
        for (FaceLoop l : f.edgeLoops) {
            for (EdgeUse u : l.edges) {
                Point3d a = u.v1().loc, b = u.v2().loc;
                segs.add(new double[] { fr.x(a), fr.y(a), fr.x(b), fr.y(b) });
            }
        }
        return segs;
    }

    /** Whether the point lies inside (or on the boundary of) the closed volume bounded by the faces. */
    public boolean contains(Point3d p) {
        double[][] dirs = { { 0.2113, 0.3187, 0.9240 }, { -0.6143, 0.5217, -0.5920 }, { 0.7071, -0.4111, 0.5751 },
                { -0.1234, -0.9012, 0.4152 }, { 0.5528, 0.1417, -0.8211 } };
        int in = 0, votes = 0;
        for (double[] dd : dirs) {
            Vector3d dir = new Vector3d(dd);
            dir.normalize();
            int count = 0;
            boolean ambiguous = false;
            for (Face f : d_faces) {
                PlaneFrame fr = new PlaneFrame(f.plane);
                double dist = fr.dist(p);
                if (Math.abs(dist) <= EPS && classify(f, p) != FaceClassify.OUTSIDE)
                    return true;
                double den = fr.n.dot(dir);
                if (Math.abs(den) < 1e-9)
                    continue;
                double t = -dist / den;
                if (t <= 0)
                    continue;
                FaceClassify c = classify(f, new Point3d(p.x + t * dir.x, p.y + t * dir.y, p.z + t * dir.z));
                if (c == FaceClassify.ON_EDGE) {
                    ambiguous = true;
                    break;
                }
                if (c == FaceClassify.INSIDE)
                    ++count;
            }
            if (ambiguous)
                continue;
            ++votes;
            if (count % 2 == 1)
                ++in;
            if (votes == 3 || votes == 2 && in != 1)
                break;
        }
        return votes > 0 && 2 * in > votes;
    }

    /** A point strictly inside the face, or null. */
    public Point3d findPointInFace(Face f) {
        PlaneFrame fr = new PlaneFrame(f.plane);
        double[] ip = PlaneFrame.interiorPoint(segs2d(fr, f));
        return ip == null ? null : fr.to3d(ip[0], ip[1]);
    }

    /** Intersections of the segment with the face whose classification the filter accepts, sorted by segment parameter. */
    @SuppressWarnings("unchecked")
    public Pair<Double, Point3d>[] isect(LineSeg3D seg, Face f, Predicate<FaceClassify> filter) {
        PlaneFrame fr = new PlaneFrame(f.plane);
        Vector3d d = new Vector3d();
        d.sub(seg.p2, seg.p1);
        double den = fr.n.dot(d);
        if (Math.abs(den) < 1e-12)
            return new Pair[0];
        double t = -fr.dist(seg.p1) / den;
        if (t < -1e-9 || t > 1 + 1e-9)
            return new Pair[0];
        t = Math.max(0, Math.min(1, t));
        Point3d x = new Point3d(seg.p1.x + t * d.x, seg.p1.y + t * d.y, seg.p1.z + t * d.z);
        if (!filter.test(classify(f, x)))
            return new Pair[0];
        return new Pair[] { new Pair<Double, Point3d>(t, x) };
    }

    // ------------------------------------------------------------------ building

    /** Adds a copy of a face of another model (its groups, edge and vertex groups), imprinting it on this model. */
    public void addFace(Face f) {
        addFaces(Collections.singletonList(f), null);
    }

    /** Adds a copy of a face of another model with the given groups for the face, its edges and vertices. */
    public void addFace(Face f, int[] groups) {
        addFaces(Collections.singletonList(f), groups);
    }

    private void addFaces(List<Face> faces, int[] groups) {
        List<Seg> segs = new ArrayList<Seg>();
        List<FaceSrc> srcs = new ArrayList<FaceSrc>();
        for (Face f : faces) {
            List<Point3d[]> fs = new ArrayList<Point3d[]>();
            Set<Edge> done = Collections.newSetFromMap(new IdentityHashMap<Edge, Boolean>());
            for (FaceLoop l : f.edgeLoops) {
                for (EdgeUse u : l.edges) {
                    fs.add(new Point3d[] { u.v1().loc, u.v2().loc });
                    if (done.add(u.edge)) {
                        Edge e = u.edge;
                        segs.add(groups != null ? new Seg(e.v1.loc, e.v2.loc, groups, groups, groups)
                                : new Seg(e.v1.loc, e.v2.loc, e.groups, e.v1.groups, e.v2.groups));
                    }
                }
            }
            srcs.add(new FaceSrc(f.plane, fs, groups != null ? groups : f.groups));
        }
        imprint(segs, srcs);
    }

    /**
     * Adds a face bounded by the closed loops of the curves (holes by even-odd nesting) and imprints it on the
     * model. Returns false when no face was created.
     */
    public boolean addFace(int group, Plane3d plane, Collection<? extends IParametric3D> boundary) {
        List<Point3d[]> segs = new ArrayList<Point3d[]>();
        for (IParametric3D c : boundary)
            toSegs(c, plane, segs);
        return addFaceSegs(group, plane, segs);
    }

    public boolean addPolygonFace(int group, Plane3d plane, Point3d[] loop) {
        List<Point3d[]> segs = new ArrayList<Point3d[]>();
        for (int i = 0; i < loop.length; ++i)
            segs.add(new Point3d[] { onPlane(plane, loop[i]), onPlane(plane, loop[(i + 1) % loop.length]) });
        return addFaceSegs(group, plane, segs);
    }

    private boolean addFaceSegs(int group, Plane3d plane, List<Point3d[]> segs) {
        segs = pruneDangling(segs);
        if (segs.isEmpty())
            return false;
        int[] g = { group };
        List<Seg> ins = new ArrayList<Seg>();
        for (Point3d[] s : segs)
            ins.add(new Seg(s[0], s[1], g, g, g));
        return imprint(ins, Collections.singletonList(new FaceSrc(plane, segs, g)));
    }

    public void addEdge(int group, IParametric3D curve) {
        addEdges(group, Collections.singletonList(curve));
    }

    /** Adds the curves as edges; they split the edges they cross and the faces they lie on. */
    public void addEdges(int group, Collection<? extends IParametric3D> curves) {
        List<Point3d[]> segs = new ArrayList<Point3d[]>();
        for (IParametric3D c : curves)
            toSegs(c, null, segs);
        int[] g = { group };
        List<Seg> ins = new ArrayList<Seg>();
        for (Point3d[] s : segs)
            ins.add(new Seg(s[0], s[1], g, g, g));
        imprint(ins, Collections.<FaceSrc>emptyList());
    }

    /** Adds (a copy of) the other model, imprinting faces and edges on each other. */
    public void merge(Model other) {
        List<Seg> segs = new ArrayList<Seg>();
        for (Edge e : other.d_edges)
            segs.add(new Seg(e.v1.loc, e.v2.loc, e.groups, e.v1.groups, e.v2.groups));
        List<FaceSrc> srcs = new ArrayList<FaceSrc>();
        for (Face f : other.d_faces) {
            List<Point3d[]> fs = new ArrayList<Point3d[]>();
            for (FaceLoop l : f.edgeLoops) {
                for (EdgeUse u : l.edges)
                    fs.add(new Point3d[] { u.v1().loc, u.v2().loc });
            }
            srcs.add(new FaceSrc(f.plane, fs, f.groups));
        }
        for (FaceSrc src : srcs) {
            AABox sb = src.box();
            for (Face f : d_faces) {
                if (f.getBounds().intersects(sb, PLANE_EPS) && !coplanar(f.plane, src.plane))
                    intersect(src, new FaceSrc(f), segs);
            }
        }
        imprint(segs, srcs);
        buildGrid();
        for (Vertex v : other.d_verts) {
            if (v.edges.isEmpty())
                vertexAt(v.loc, v.groups);
        }
        endEdit();
    }

    /** Adds the segments where two faces in crossing planes overlap (imprinted on both). */
    private static void intersect(FaceSrc a, FaceSrc b, List<Seg> out) {
        Vector3d n1 = a.plane.getNormal(), n2 = b.plane.getNormal();
        n1.normalize();
        n2.normalize();
        Vector3d d = new Vector3d();
        d.cross(n1, n2);
        double dl2 = d.lengthSquared();
        if (dl2 < 1e-12)
            return;
        double h1 = -new PlaneFrame(a.plane).w, h2 = -new PlaneFrame(b.plane).w;
        Vector3d c1 = new Vector3d(), c2 = new Vector3d();
        c1.cross(n2, d);
        c2.cross(d, n1);
        Point3d x0 = new Point3d(h1 * c1.x + h2 * c2.x, h1 * c1.y + h2 * c2.y, h1 * c1.z + h2 * c2.z);
        x0.scale(1 / dl2);
        d.scale(1 / Math.sqrt(dl2));
        List<double[]> ia = lineIntervals(a, x0, d), ib = lineIntervals(b, x0, d);
        int i = 0, j = 0;
        int[] none = new int[0];
        while (i < ia.size() && j < ib.size()) {
            double lo = Math.max(ia.get(i)[0], ib.get(j)[0]), hi = Math.min(ia.get(i)[1], ib.get(j)[1]);
            if (hi - lo > EPS) {
                Point3d p = new Point3d(x0.x + lo * d.x, x0.y + lo * d.y, x0.z + lo * d.z);
                Point3d q = new Point3d(x0.x + hi * d.x, x0.y + hi * d.y, x0.z + hi * d.z);
                out.add(new Seg(p, q, none, none, none));
            }
            if (ia.get(i)[1] < ib.get(j)[1])
                ++i;
            else
                ++j;
        }
    }

    /** Sorted parameter intervals of the line x0 + t*d (d unit, in the face plane) inside the source region. */
    private static List<double[]> lineIntervals(FaceSrc f, Point3d x0, Vector3d d) {
        List<Double> ts = new ArrayList<Double>();
        Vector3d side = new Vector3d();
        side.cross(f.plane.getNormal(), d);
        for (Point3d[] s : f.segs) {
            double s0 = side.x * (s[0].x - x0.x) + side.y * (s[0].y - x0.y) + side.z * (s[0].z - x0.z);
            double s1 = side.x * (s[1].x - x0.x) + side.y * (s[1].y - x0.y) + side.z * (s[1].z - x0.z);
            if ((s0 > 0) == (s1 > 0))
                continue;
            double r = s0 / (s0 - s1);
            double t0 = d.x * (s[0].x - x0.x) + d.y * (s[0].y - x0.y) + d.z * (s[0].z - x0.z);
            double t1 = d.x * (s[1].x - x0.x) + d.y * (s[1].y - x0.y) + d.z * (s[1].z - x0.z);
            ts.add(t0 + r * (t1 - t0));
        }
        Collections.sort(ts);
        List<double[]> res = new ArrayList<double[]>();
        for (int i = 0; i + 1 < ts.size(); i += 2)
            res.add(new double[] { ts.get(i), ts.get(i + 1) });
        return res;
    }

    private static Point3d onPlane(Plane3d plane, Point3d p) {
        if (plane == null || Math.abs(plane.dot(p)) <= 1e-9)
            return p;
        return plane.projectOntoPlane(p);
    }

    private static void toSegs(IParametric3D c, Plane3d plane, List<Point3d[]> out) {
        int n = c.isLinear() ? 1 : 16;
        Point3d prev = onPlane(plane, c.get(0));
        for (int i = 1; i <= n; ++i) {
            Point3d p = onPlane(plane, c.get(i / (double) n));
            if (prev.distanceSquared(p) > EPS * EPS)
                out.add(new Point3d[] { prev, p });
            prev = p;
        }
    }

    /** Drops zero-length segments and repeatedly the segments with a free end. */
    private static List<Point3d[]> pruneDangling(List<Point3d[]> segs) {
        List<Point3d[]> res = new ArrayList<Point3d[]>();
        for (Point3d[] s : segs) {
            if (s[0].distanceSquared(s[1]) > EPS * EPS)
                res.add(s);
        }
        boolean changed = true;
        while (changed && !res.isEmpty()) {
            changed = false;
            for (Iterator<Point3d[]> it = res.iterator(); it.hasNext();) {
                Point3d[] s = it.next();
                if (degree(res, s[0]) < 2 || degree(res, s[1]) < 2) {
                    it.remove();
                    changed = true;
                }
            }
        }
        return res;
    }

    private static int degree(List<Point3d[]> segs, Point3d p) {
        int n = 0;
        for (Point3d[] s : segs) {
            if (s[0].distanceSquared(p) <= EPS * EPS)
                ++n;
            if (s[1].distanceSquared(p) <= EPS * EPS)
                ++n;
        }
        return n;
    }

    // ------------------------------------------------------------------ deleting and surgery

    public void deleteFace(Face f, boolean delUnusedEdges, boolean delUnusedVerts) {
        if (!d_faces.remove(f))
            return;
        for (Edge e : f.getEdges()) {
            e.faces.remove(f);
            if (delUnusedEdges && e.faces.isEmpty())
                deleteEdge(e, delUnusedVerts);
        }
        for (Iterator<Vertex> it = d_verts.iterator(); it.hasNext();) {
            Vertex v = it.next();
            if (v.face == f) {
                v.face = null;
                if (delUnusedVerts && v.edges.isEmpty())
                    it.remove();
            }
        }
    }

    public void deleteEdge(Edge e, boolean delUnusedVerts) {
        if (!d_edges.remove(e))
            return;
        for (Face f : e.faces) {
            for (Iterator<FaceLoop> it = f.edgeLoops.iterator(); it.hasNext();) {
                FaceLoop l = it.next();
                l.edges.removeIf(u -> u.edge == e);
                if (l.edges.isEmpty())
                    it.remove();
            }
        }
        e.faces.clear();
        e.v1.edges.remove(e);
        e.v2.edges.remove(e);
        if (delUnusedVerts) {
            for (Vertex v : new Vertex[] { e.v1, e.v2 }) {
                if (v.edges.isEmpty() && v.face == null)
                    d_verts.remove(v);
            }
        }
    }

    /** Deletes the vertex and its edges. */
    public void deleteVertex(Vertex v) {
        for (Edge e : new ArrayList<Edge>(v.edges))
            deleteEdge(e, false);
        v.face = null;
        d_verts.remove(v);
    }

    /** Removes an internal edge from its face (the face keeps its area); boundary edges are left alone. */
    public void removeEdgeFromFace(Edge e) {
        if (e.faces.size() == 1 && e.faces.get(0).isInternalEdge(e))
            removeEdgeFromFaces(e);
    }

    /** Removes the edge from the model and merges the (coplanar) faces that used it into one. */
    public void removeEdgeFromFaces(Edge e) {
        if (!d_edges.contains(e))
            return;
        List<Face> fs = new ArrayList<Face>();
        for (Face f : e.faces) {
            if (!fs.contains(f))
                fs.add(f);
        }
        if (fs.isEmpty())
            return;
        Set<Edge> edges = new LinkedHashSet<Edge>();
        for (Face f : fs)
            edges.addAll(f.getEdges());
        edges.remove(e);
        List<FaceSrc> srcs = new ArrayList<FaceSrc>();
        for (Face f : fs)
            srcs.add(new FaceSrc(f));
        e.faces.clear();
        d_edges.remove(e);
        e.v1.edges.remove(e);
        e.v2.edges.remove(e);
        List<Face> made = rebuildFaces(fs.get(0).plane, fs, srcs, edges, null);
        for (Vertex v : new Vertex[] { e.v1, e.v2 }) {
            if (v.edges.isEmpty() && v.face == null && d_verts.contains(v))
                v.face = made.isEmpty() ? null : made.get(0);
        }
    }

    /** Removes an isolated vertex lying in a face. */
    public void removeVertexFromFace(Vertex v) {
        v.face = null;
        if (v.edges.isEmpty())
            d_verts.remove(v);
    }

    /** Joins the two edges meeting at the vertex into one and removes the vertex. */
    public void removeVertexFromEdges(Vertex v) {
        if (v.edges.size() != 2)
            return;
        Edge e1 = v.edges.get(0), e2 = v.edges.get(1);
        Vertex b = e2.other(v);
        if (b == e1.other(v) || b == v)
            return;
        for (Face f : e2.faces) {
            for (FaceLoop l : f.edgeLoops)
                l.edges.removeIf(u -> u.edge == e2);
        }
        for (Face f : e2.faces) {
            if (!e1.faces.contains(f))
                e1.faces.add(f);
        }
        e2.faces.clear();
        d_edges.remove(e2);
        b.edges.remove(e2);
        if (e1.v1 == v)
            e1.v1 = b;
        else
            e1.v2 = b;
        e1.updateCurve();
        b.edges.add(e1);
        v.edges.clear();
        d_verts.remove(v);
    }

    // ------------------------------------------------------------------ whole-model operations

    public void transform(Matrix4d m) {
        for (Vertex v : d_verts) {
            Point3d p = new Point3d(v.loc);
            m.transform(p);
            v.loc = p;
        }
        for (Edge e : d_edges)
            e.updateCurve();
        boolean mirror = m.determinant() < 0;
        for (Face f : d_faces) {
            f.plane = f.plane.transformBy(m);
            if (mirror) {
                for (FaceLoop l : f.edgeLoops)
                    Face.reverse(l);
            }
        }
    }

    /** Compacts the internal lists. */
    public void optimize() {
        for (Vertex v : d_verts)
            ((ArrayList<Edge>) v.edges).trimToSize();
        for (Edge e : d_edges)
            ((ArrayList<Face>) e.faces).trimToSize();
        for (Face f : d_faces) {
            ((ArrayList<FaceLoop>) f.edgeLoops).trimToSize();
            for (FaceLoop l : f.edgeLoops)
                ((ArrayList<EdgeUse>) l.edges).trimToSize();
        }
    }

    /** Splits every edge longer than maxLen into equal pieces. */
    public void divideEdges(double maxLen) {
        if (!(maxLen > 0))
            return;
        for (Edge e : new ArrayList<Edge>(d_edges)) {
            double len = e.length();
            int n = (int) Math.ceil(len / maxLen - 1e-9);
            if (n < 2)
                continue;
            Point3d a = new Point3d(e.v1.loc), b = new Point3d(e.v2.loc);
            Edge cur = e;
            for (int i = 1; i < n; ++i) {
                Point3d p = new Point3d();
                p.interpolate(a, b, i / (double) n);
                Vertex v = new Vertex(p);
                v.groups = e.groups.clone();
                d_verts.add(v);
                cur = splitEdge(cur, v);
            }
        }
    }

    // ------------------------------------------------------------------ noding

    private static final class Seg {
        final Point3d a, b;
        final int[] groups, ga, gb;

        Seg(Point3d a, Point3d b, int[] groups, int[] ga, int[] gb) {
            this.a = a;
            this.b = b;
            this.groups = groups;
            this.ga = ga;
            this.gb = gb;
        }
    }

    /** A region source: the even-odd area of its segments, with the groups and plane given to faces it covers. */
    private static final class FaceSrc {
        final Plane3d plane;
        final List<Point3d[]> segs;
        final int[] groups;
        final Face old;
        List<double[]> segs2d;
        double minX, minY, maxX, maxY;

        FaceSrc(Plane3d plane, List<Point3d[]> segs, int[] groups) {
            this.plane = plane;
            this.segs = segs;
            this.groups = groups;
            this.old = null;
        }

        FaceSrc(Face f) {
            plane = f.plane;
            groups = f.groups;
            old = f;
            segs = new ArrayList<Point3d[]>();
            for (FaceLoop l : f.edgeLoops) {
                for (EdgeUse u : l.edges)
                    segs.add(new Point3d[] { u.v1().loc, u.v2().loc });
            }
        }

        void project(PlaneFrame fr) {
            segs2d = new ArrayList<double[]>(segs.size());
            minX = minY = Double.MAX_VALUE;
            maxX = maxY = -Double.MAX_VALUE;
            for (Point3d[] s : segs) {
                double[] d = { fr.x(s[0]), fr.y(s[0]), fr.x(s[1]), fr.y(s[1]) };
                segs2d.add(d);
                minX = Math.min(minX, Math.min(d[0], d[2]));
                maxX = Math.max(maxX, Math.max(d[0], d[2]));
                minY = Math.min(minY, Math.min(d[1], d[3]));
                maxY = Math.max(maxY, Math.max(d[1], d[3]));
            }
        }

        boolean covers(double x, double y) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && PlaneFrame.inside(segs2d, x, y);
        }

        AABox box() {
            AABox b = new AABox();
            for (Point3d[] s : segs)
                b.add(s[0], s[1]);
            return b;
        }
    }

    private void endEdit() {
        d_grid = null;
        d_boxes = null;
        d_isolated = null;
    }

    private static long cell(double c) {
        return (long) Math.floor(c / CELL);
    }

    private static Long key(long x, long y, long z) {
        return (x * 73856093L) ^ (y * 19349663L) ^ (z * 83492791L);
    }

    private void buildGrid() {
        d_grid = new HashMap<Long, List<Vertex>>();
        d_boxes = new IdentityHashMap<Face, AABox>();
        d_isolated = new ArrayList<Vertex>();
        for (Vertex v : d_verts) {
            gridAdd(v);
            if (v.edges.isEmpty())
                d_isolated.add(v);
        }
    }

    private void gridAdd(Vertex v) {
        if (d_grid != null)
            d_grid.computeIfAbsent(key(cell(v.loc.x), cell(v.loc.y), cell(v.loc.z)), k -> new ArrayList<Vertex>()).add(v);
    }

    private Vertex findVertex(Point3d p, double tol) {
        Vertex best = null;
        double bestD = tol * tol;
        long cx = cell(p.x), cy = cell(p.y), cz = cell(p.z);
        for (long x = cx - 1; x <= cx + 1; ++x) {
            for (long y = cy - 1; y <= cy + 1; ++y) {
                for (long z = cz - 1; z <= cz + 1; ++z) {
                    List<Vertex> l = d_grid.get(key(x, y, z));
                    if (l == null)
                        continue;
                    for (Vertex v : l) {
                        double d = v.loc.distanceSquared(p);
                        if (d <= bestD && d_verts.contains(v)) {
                            best = v;
                            bestD = d;
                        }
                    }
                }
            }
        }
        return best;
    }

    private AABox faceBox(Face f) {
        if (d_boxes == null)
            return f.getBounds();
        return d_boxes.computeIfAbsent(f, Face::getBounds);
    }

    /** The vertex at the point, made (splitting the edge it lies on) when there is none. */
    private Vertex vertexAt(Point3d p, int[] groups) {
        Vertex v = findVertex(p, EPS);
        if (v == null) {
            v = new Vertex(new Point3d(p));
            d_verts.add(v);
            gridAdd(v);
            d_isolated.add(v);
            List<Edge> hit = new ArrayList<Edge>();
            for (Edge e : d_edges) {
                if (onEdgeInterior(e, p, EPS))
                    hit.add(e);
            }
            for (Edge e : hit)
                splitEdge(e, v);
        }
        v.addGroups(groups);
        return v;
    }

    private static boolean onEdgeInterior(Edge e, Point3d p, double tol) {
        Point3d a = e.v1.loc, b = e.v2.loc;
        if (p.x < Math.min(a.x, b.x) - tol || p.x > Math.max(a.x, b.x) + tol || p.y < Math.min(a.y, b.y) - tol
                || p.y > Math.max(a.y, b.y) + tol || p.z < Math.min(a.z, b.z) - tol || p.z > Math.max(a.z, b.z) + tol)
            return false;
        double t = segParam(a, b, p);
        double len = a.distance(b);
        if (t * len <= tol || (1 - t) * len <= tol)
            return false;
        Point3d q = new Point3d();
        q.interpolate(a, b, t);
        return q.distanceSquared(p) <= tol * tol;
    }

    private static double segParam(Point3d a, Point3d b, Point3d p) {
        double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
        double l2 = dx * dx + dy * dy + dz * dz;
        return l2 == 0 ? 0 : ((p.x - a.x) * dx + (p.y - a.y) * dy + (p.z - a.z) * dz) / l2;
    }

    /** Splits the edge at the vertex; the edge keeps its first half and the new second half is returned. */
    private Edge splitEdge(Edge e, Vertex v) {
        Vertex b = e.v2;
        Edge e2 = new Edge(v, b);
        e2.groups = e.groups.clone();
        e2.faces.addAll(e.faces);
        d_edges.add(e2);
        b.edges.remove(e);
        b.edges.add(e2);
        e.v2 = v;
        e.updateCurve();
        v.edges.add(e);
        v.edges.add(e2);
        v.addGroups(e.groups);
        for (Face f : e.faces) {
            for (FaceLoop l : f.edgeLoops) {
                List<EdgeUse> res = new ArrayList<EdgeUse>(l.edges.size() + 2);
                for (EdgeUse u : l.edges) {
                    if (u.edge != e) {
                        res.add(u);
                    } else if (u.orient) {
                        res.add(u);
                        res.add(new EdgeUse(e2, true));
                    } else {
                        res.add(new EdgeUse(e2, false));
                        res.add(u);
                    }
                }
                l.edges = new ArrayList<EdgeUse>(res);
            }
        }
        return e2;
    }

    private static Edge edgeBetween(Vertex a, Vertex b) {
        for (Edge e : a.edges) {
            if (e.v1 == a && e.v2 == b || e.v1 == b && e.v2 == a)
                return e;
        }
        return null;
    }

    /** Closest point of two non-parallel segments when they cross within tolerance away from their ends, else null. */
    private static Point3d crossing(Point3d p1, Point3d p2, Point3d q1, Point3d q2) {
        Vector3d d1 = new Vector3d(), d2 = new Vector3d(), r = new Vector3d();
        d1.sub(p2, p1);
        d2.sub(q2, q1);
        r.sub(p1, q1);
        double a = d1.dot(d1), e = d2.dot(d2), b = d1.dot(d2), c = d1.dot(r), f = d2.dot(r);
        double den = a * e - b * b;
        if (den <= 1e-12 * a * e)
            return null;
        double s = (b * f - c * e) / den;
        double t = (b * s + f) / e;
        double la = Math.sqrt(a), le = Math.sqrt(e);
        if (s * la <= EPS || (1 - s) * la <= EPS || t * le <= EPS || (1 - t) * le <= EPS)
            return null;
        Point3d x = new Point3d(p1.x + s * d1.x, p1.y + s * d1.y, p1.z + s * d1.z);
        Point3d y = new Point3d(q1.x + t * d2.x, q1.y + t * d2.y, q1.z + t * d2.z);
        return x.distanceSquared(y) <= EPS * EPS ? x : null;
    }

    /** Inserts a segment, splitting it and the edges it meets; returns the edges now covering it. */
    private List<Edge> insertSeg(Seg s) {
        Vertex va = vertexAt(s.a, s.ga), vb = vertexAt(s.b, s.gb);
        if (va == vb)
            return Collections.emptyList();
        Point3d pa = va.loc, pb = vb.loc;
        double tol = 2 * EPS;
        double minX = Math.min(pa.x, pb.x) - tol, maxX = Math.max(pa.x, pb.x) + tol;
        double minY = Math.min(pa.y, pb.y) - tol, maxY = Math.max(pa.y, pb.y) + tol;
        double minZ = Math.min(pa.z, pb.z) - tol, maxZ = Math.max(pa.z, pb.z) + tol;
        List<Point3d> xs = new ArrayList<Point3d>();
        Set<Vertex> cand = Collections.newSetFromMap(new IdentityHashMap<Vertex, Boolean>());
        for (Edge e : d_edges) {
            Point3d a = e.v1.loc, b = e.v2.loc;
            if (Math.max(a.x, b.x) < minX || Math.min(a.x, b.x) > maxX || Math.max(a.y, b.y) < minY
                    || Math.min(a.y, b.y) > maxY || Math.max(a.z, b.z) < minZ || Math.min(a.z, b.z) > maxZ)
                continue;
            cand.add(e.v1);
            cand.add(e.v2);
            if (e.v1 == va || e.v1 == vb || e.v2 == va || e.v2 == vb)
                continue;
            Point3d x = crossing(pa, pb, a, b);
            if (x != null)
                xs.add(x);
        }
        int[] vg = s.groups;
        for (Point3d x : xs)
            cand.add(vertexAt(x, vg));
        for (Vertex v : d_isolated) {
            if (v.edges.isEmpty())
                cand.add(v);
        }
        List<Vertex> on = new ArrayList<Vertex>();
        List<Double> ts = new ArrayList<Double>();
        double len = pa.distance(pb);
        for (Vertex v : cand) {
            Point3d p = v.loc;
            if (v == va || v == vb || p.x < minX || p.x > maxX || p.y < minY || p.y > maxY || p.z < minZ
                    || p.z > maxZ)
                continue;
            double t = segParam(pa, pb, p);
            if (t * len <= EPS || (1 - t) * len <= EPS)
                continue;
            Point3d q = new Point3d();
            q.interpolate(pa, pb, t);
            if (q.distanceSquared(p) > tol * tol)
                continue;
            int i = 0;
            while (i < ts.size() && ts.get(i) < t)
                ++i;
            ts.add(i, t);
            on.add(i, v);
        }
        on.add(0, va);
        on.add(vb);
        List<Edge> res = new ArrayList<Edge>();
        for (int i = 0; i + 1 < on.size(); ++i) {
            Vertex a = on.get(i), b = on.get(i + 1);
            if (a == b)
                continue;
            Edge e = edgeBetween(a, b);
            if (e == null) {
                e = new Edge(a, b);
                d_edges.add(e);
                a.edges.add(e);
                b.edges.add(e);
            }
            e.addGroups(s.groups);
            if (i > 0)
                a.addGroups(vg);
            res.add(e);
        }
        return res;
    }

    // ------------------------------------------------------------------ imprinting

    static boolean coplanar(Plane3d a, Plane3d b) {
        double la = Math.sqrt(a.x * a.x + a.y * a.y + a.z * a.z), lb = Math.sqrt(b.x * b.x + b.y * b.y + b.z * b.z);
        double d = (a.x * b.x + a.y * b.y + a.z * b.z) / (la * lb);
        if (d > 1 - 1e-10)
            return Math.abs(a.w / la - b.w / lb) <= PLANE_EPS;
        if (d < -(1 - 1e-10))
            return Math.abs(a.w / la + b.w / lb) <= PLANE_EPS;
        return false;
    }

    private static boolean inPlane(PlaneFrame fr, Edge e) {
        return Math.abs(fr.dist(e.v1.loc)) <= PLANE_EPS && Math.abs(fr.dist(e.v2.loc)) <= PLANE_EPS;
    }

    /** Inserts the segments, then rebuilds the faces of every plane holding a new face or a new edge. */
    private boolean imprint(List<Seg> segs, List<FaceSrc> srcs) {
        buildGrid();
        try {
            List<Edge> inserted = new ArrayList<Edge>();
            for (Seg s : segs)
                inserted.addAll(insertSeg(s));
            List<Plane3d> planes = new ArrayList<Plane3d>();
            List<PlaneFrame> frames = new ArrayList<PlaneFrame>();
            List<AABox> regions = new ArrayList<AABox>();
            List<List<FaceSrc>> planeSrcs = new ArrayList<List<FaceSrc>>();
            for (FaceSrc s : srcs) {
                int i = planeIndex(planes, frames, regions, planeSrcs, s.plane);
                planeSrcs.get(i).add(s);
                regions.get(i).add(s.box());
            }
            for (Edge e : inserted) {
                AABox eb = edgeBox(e);
                for (Face f : d_faces) {
                    if (!faceBox(f).intersects(eb, PLANE_EPS))
                        continue;
                    PlaneFrame fr = new PlaneFrame(f.plane);
                    if (inPlane(fr, e))
                        regions.get(planeIndex(planes, frames, regions, planeSrcs, f.plane)).add(eb);
                }
                for (int i = 0; i < planes.size(); ++i) {
                    if (inPlane(frames.get(i), e))
                        regions.get(i).add(eb);
                }
            }
            boolean covered = false;
            for (int i = 0; i < planes.size(); ++i)
                covered |= rebuildPlane(planes.get(i), frames.get(i), planeSrcs.get(i), regions.get(i));
            return covered;
        } finally {
            endEdit();
        }
    }

    private static int planeIndex(List<Plane3d> planes, List<PlaneFrame> frames, List<AABox> regions,
            List<List<FaceSrc>> srcs, Plane3d p) {
        for (int i = 0; i < planes.size(); ++i) {
            if (coplanar(planes.get(i), p))
                return i;
        }
        planes.add(p);
        frames.add(new PlaneFrame(p));
        regions.add(new AABox());
        srcs.add(new ArrayList<FaceSrc>());
        return planes.size() - 1;
    }

    private boolean rebuildPlane(Plane3d plane, PlaneFrame fr, List<FaceSrc> news, AABox region) {
        if (!region.isValid())
            return false;
        List<Face> old = new ArrayList<Face>();
        AABox reg = new AABox(region);
        for (Face f : d_faces) {
            AABox fb = faceBox(f);
            if (coplanar(f.plane, plane) && fb.intersects(region, PLANE_EPS)) {
                old.add(f);
                reg.add(fb);
            }
        }
        Set<Edge> edges = new LinkedHashSet<Edge>();
        for (Face f : old)
            edges.addAll(f.getEdges());
        for (Edge e : d_edges) {
            if (!edges.contains(e) && inPlane(fr, e) && edgeBox(e).intersects(reg, PLANE_EPS))
                edges.add(e);
        }
        if (edges.isEmpty())
            return false;
        List<FaceSrc> srcs = new ArrayList<FaceSrc>();
        for (Face f : old)
            srcs.add(new FaceSrc(f));
        srcs.addAll(news);
        boolean[] covered = { false };
        rebuildFaces(plane, old, srcs, edges, covered);
        return covered[0];
    }

    /**
     * Replaces the old faces of a plane by the faces of the arrangement of the edges: each bounded cell (with the
     * components nested in it as holes) that lies in some source becomes a face with the union of their groups.
     */
    private List<Face> rebuildFaces(Plane3d plane, List<Face> old, List<FaceSrc> srcs, Collection<Edge> edgeSet,
            boolean[] newCovered) {
        PlaneFrame fr = new PlaneFrame(plane);
        for (FaceSrc s : srcs)
            s.project(fr);
        List<Edge> el = new ArrayList<Edge>(edgeSet);
        IdentityHashMap<Vertex, Integer> vix = new IdentityHashMap<Vertex, Integer>();
        List<Vertex> vl = new ArrayList<Vertex>();
        int ne = el.size();
        int[] from = new int[2 * ne], to = new int[2 * ne];
        for (int i = 0; i < ne; ++i) {
            Edge e = el.get(i);
            int a = vix.computeIfAbsent(e.v1, v -> { vl.add(v); return vl.size() - 1; });
            int b = vix.computeIfAbsent(e.v2, v -> { vl.add(v); return vl.size() - 1; });
            from[2 * i] = a;
            to[2 * i] = b;
            from[2 * i + 1] = b;
            to[2 * i + 1] = a;
        }
        int nv = vl.size();
        double[] X = new double[nv], Y = new double[nv];
        for (int i = 0; i < nv; ++i) {
            X[i] = fr.x(vl.get(i).loc);
            Y[i] = fr.y(vl.get(i).loc);
        }
        // outgoing half-edges sorted by angle
        List<List<Integer>> out = new ArrayList<List<Integer>>(nv);
        for (int i = 0; i < nv; ++i)
            out.add(new ArrayList<Integer>(4));
        double[] ang = new double[2 * ne];
        for (int h = 0; h < 2 * ne; ++h) {
            ang[h] = Math.atan2(Y[to[h]] - Y[from[h]], X[to[h]] - X[from[h]]);
            out.get(from[h]).add(h);
        }
        int[] pos = new int[2 * ne];
        for (List<Integer> l : out) {
            l.sort((a, b) -> Double.compare(ang[a], ang[b]));
            for (int i = 0; i < l.size(); ++i)
                pos[l.get(i)] = i;
        }
        int[] next = new int[2 * ne];
        for (int h = 0; h < 2 * ne; ++h) {
            List<Integer> l = out.get(to[h]);
            int k = l.size();
            next[h] = l.get((pos[h ^ 1] - 1 + k) % k);
        }
        // cycles
        boolean[] seen = new boolean[2 * ne];
        List<int[]> cycles = new ArrayList<int[]>();
        for (int h = 0; h < 2 * ne; ++h) {
            if (seen[h])
                continue;
            List<Integer> c = new ArrayList<Integer>();
            int cur = h;
            while (!seen[cur]) {
                seen[cur] = true;
                c.add(cur);
                cur = next[cur];
            }
            int[] ca = new int[c.size()];
            for (int i = 0; i < ca.length; ++i)
                ca[i] = c.get(i);
            cycles.add(ca);
        }
        // components
        int[] comp = new int[nv];
        for (int i = 0; i < nv; ++i)
            comp[i] = i;
        for (int i = 0; i < ne; ++i)
            union(comp, from[2 * i], to[2 * i]);
        int nc = cycles.size();
        double[] area = new double[nc];
        List<List<double[]>> csegs = new ArrayList<List<double[]>>(nc);
        for (int c = 0; c < nc; ++c) {
            List<double[]> segs = new ArrayList<double[]>();
            double a = 0;
            for (int h : cycles.get(c)) {
                double[] s = { X[from[h]], Y[from[h]], X[to[h]], Y[to[h]] };
                segs.add(s);
                a += s[0] * s[3] - s[2] * s[1];
            }
            area[c] = 0.5 * a;
            csegs.add(segs);
        }
        List<List<Integer>> holes = new ArrayList<List<Integer>>(nc);
        for (int c = 0; c < nc; ++c)
            holes.add(new ArrayList<Integer>());
        for (int c = 0; c < nc; ++c) {
            if (area[c] > AREA_EPS)
                continue;
            int v0 = from[cycles.get(c)[0]];
            int root = find(comp, v0);
            int best = -1;
            for (int b = 0; b < nc; ++b) {
                if (area[b] <= AREA_EPS || find(comp, from[cycles.get(b)[0]]) == root)
                    continue;
                if ((best < 0 || area[b] < area[best]) && PlaneFrame.inside(csegs.get(b), X[v0], Y[v0]))
                    best = b;
            }
            if (best >= 0)
                holes.get(best).add(c);
        }
        // faces
        Set<Face> reused = Collections.newSetFromMap(new IdentityHashMap<Face, Boolean>());
        List<Face> made = new ArrayList<Face>();
        for (int c = 0; c < nc; ++c) {
            if (area[c] <= AREA_EPS)
                continue;
            List<double[]> segs = new ArrayList<double[]>(csegs.get(c));
            for (int hc : holes.get(c))
                segs.addAll(csegs.get(hc));
            double[] ip = PlaneFrame.interiorPoint(segs);
            if (ip == null)
                continue;
            List<FaceSrc> cov = new ArrayList<FaceSrc>();
            for (FaceSrc s : srcs) {
                if (s.covers(ip[0], ip[1]))
                    cov.add(s);
            }
            if (cov.isEmpty())
                continue;
            LinkedHashSet<Integer> gs = new LinkedHashSet<Integer>();
            Face f = null;
            for (FaceSrc s : cov) {
                for (int g : s.groups)
                    gs.add(g);
                if (s.old == null && newCovered != null)
                    newCovered[0] = true;
                if (f == null && s.old != null && reused.add(s.old))
                    f = s.old;
            }
            if (f == null)
                f = new Face(new Plane3d(cov.get(0).plane));
            f.groups = new int[gs.size()];
            int gi = 0;
            for (int g : gs)
                f.groups[gi++] = g;
            f.edgeLoops = new ArrayList<FaceLoop>();
            f.edgeLoops.add(toLoop(cycles.get(c), el));
            for (int hc : holes.get(c))
                f.edgeLoops.add(toLoop(cycles.get(hc), el));
            if (fr.n.dot(f.plane.getNormal()) < 0) {
                for (FaceLoop l : f.edgeLoops)
                    Face.reverse(l);
            }
            made.add(f);
        }
        for (Face f : old) {
            if (!reused.contains(f)) {
                d_faces.remove(f);
                if (d_boxes != null)
                    d_boxes.remove(f);
            }
        }
        Set<Face> oldSet = Collections.newSetFromMap(new IdentityHashMap<Face, Boolean>());
        oldSet.addAll(old);
        for (Edge e : el)
            e.faces.removeIf(oldSet::contains);
        for (Face f : made) {
            d_faces.add(f);
            if (d_boxes != null)
                d_boxes.remove(f);
            for (Edge e : f.getEdges()) {
                if (!e.faces.contains(f))
                    e.faces.add(f);
            }
        }
        for (Vertex v : vl) {
            if (v.face != null && oldSet.contains(v.face) && !reused.contains(v.face))
                v.face = null;
        }
        return made;
    }

    private static FaceLoop toLoop(int[] cycle, List<Edge> el) {
        FaceLoop l = new FaceLoop();
        for (int h : cycle)
            l.edges.add(new EdgeUse(el.get(h >> 1), (h & 1) == 0));
        return l;
    }

    private static int find(int[] p, int i) {
        while (p[i] != i) {
            p[i] = p[p[i]];
            i = p[i];
        }
        return i;
    }

    private static void union(int[] p, int a, int b) {
        p[find(p, a)] = find(p, b);
    }

    // ------------------------------------------------------------------ copying, equality, serialization

    @Override
    public Object clone() {
        Model m = new Model();
        copyInto(m);
        return m;
    }

    private void copyInto(Model m) {
        Map<Vertex, Vertex> vm = new IdentityHashMap<Vertex, Vertex>();
        Map<Edge, Edge> em = new IdentityHashMap<Edge, Edge>();
        Map<Face, Face> fm = new IdentityHashMap<Face, Face>();
        for (Vertex v : d_verts) {
            Vertex c = new Vertex(new Point3d(v.loc));
            c.groups = v.groups.clone();
            vm.put(v, c);
            m.d_verts.add(c);
        }
        for (Edge e : d_edges) {
            Edge c = new Edge(vm.get(e.v1), vm.get(e.v2));
            c.curve = e.curve == null ? null : (LineSeg3D) e.curve.clone();
            c.groups = e.groups.clone();
            c.v1.edges.add(c);
            c.v2.edges.add(c);
            em.put(e, c);
            m.d_edges.add(c);
        }
        for (Face f : d_faces) {
            Face c = new Face(new Plane3d(f.plane));
            c.groups = f.groups.clone();
            for (FaceLoop l : f.edgeLoops) {
                FaceLoop cl = new FaceLoop();
                for (EdgeUse u : l.edges)
                    cl.edges.add(new EdgeUse(em.get(u.edge), u.orient));
                c.edgeLoops.add(cl);
            }
            fm.put(f, c);
            m.d_faces.add(c);
        }
        for (Edge e : d_edges) {
            Edge c = em.get(e);
            for (Face f : e.faces)
                c.faces.add(fm.get(f));
        }
        for (Vertex v : d_verts) {
            if (v.face != null)
                vm.get(v).face = fm.get(v.face);
        }
    }

    /** Same faces, edges and vertices (in order, by location and groups). */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Model))
            return false;
        Model m = (Model) o;
        if (m.d_faces.size() != d_faces.size() || m.d_edges.size() != d_edges.size()
                || m.d_verts.size() != d_verts.size())
            return false;
        Iterator<Vertex> vi = m.d_verts.iterator();
        for (Vertex v : d_verts) {
            Vertex w = vi.next();
            if (!v.loc.equals(w.loc) || !Arrays.equals(v.groups, w.groups))
                return false;
        }
        Iterator<Edge> ei = m.d_edges.iterator();
        for (Edge e : d_edges) {
            Edge w = ei.next();
            if (!e.v1.loc.equals(w.v1.loc) || !e.v2.loc.equals(w.v2.loc) || !Arrays.equals(e.groups, w.groups)
                    || e.faces.size() != w.faces.size())
                return false;
        }
        Iterator<Face> fi = m.d_faces.iterator();
        for (Face f : d_faces) {
            Face w = fi.next();
            if (!f.plane.equals(w.plane) || !Arrays.equals(f.groups, w.groups)
                    || f.edgeLoops.size() != w.edgeLoops.size())
                return false;
            for (int i = 0; i < f.edgeLoops.size(); ++i) {
                List<EdgeUse> a = f.edgeLoops.get(i).edges, b = w.edgeLoops.get(i).edges;
                if (a.size() != b.size())
                    return false;
                for (int j = 0; j < a.size(); ++j) {
                    if (!a.get(j).v1().loc.equals(b.get(j).v1().loc) || !a.get(j).v2().loc.equals(b.get(j).v2().loc))
                        return false;
                }
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return (d_faces.size() * 31 + d_edges.size()) * 31 + d_verts.size();
    }

    /** Written flat (vertices, edges, faces) so deep topology does not recurse; adjacency is rebuilt on reading. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Vertex[] vs = d_verts.toArray(new Vertex[0]);
        Edge[] es = d_edges.toArray(new Edge[0]);
        Face[] fs = d_faces.toArray(new Face[0]);
        out.writeObject(vs);
        out.writeObject(es);
        out.writeObject(fs);
        Map<Face, Integer> fix = new IdentityHashMap<Face, Integer>();
        for (int i = 0; i < fs.length; ++i)
            fix.put(fs[i], i);
        int[] vface = new int[vs.length];
        for (int i = 0; i < vs.length; ++i) {
            Integer f = vs[i].face == null ? null : fix.get(vs[i].face);
            vface[i] = f == null ? -1 : f;
        }
        out.writeObject(vface);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        Vertex[] vs = (Vertex[]) in.readObject();
        Edge[] es = (Edge[]) in.readObject();
        Face[] fs = (Face[]) in.readObject();
        int[] vface = (int[]) in.readObject();
        d_verts = new LinkedHashSet<Vertex>(Arrays.asList(vs));
        d_edges = new LinkedHashSet<Edge>(Arrays.asList(es));
        d_faces = new LinkedHashSet<Face>(Arrays.asList(fs));
        for (Vertex v : vs)
            v.edges = new ArrayList<Edge>();
        for (Edge e : es) {
            e.faces = new ArrayList<Face>();
            e.v1.edges.add(e);
            e.v2.edges.add(e);
        }
        for (Face f : fs) {
            for (Edge e : f.getEdges())
                e.faces.add(f);
        }
        for (int i = 0; i < vs.length; ++i)
            vs[i].face = vface[i] < 0 ? null : fs[vface[i]];
    }
}
