/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): finds the objects and snap points under a screen point
   (pick ray + pixel tolerance) or inside a screen rectangle, through an IPickRoot. */
package thunderheadeng.scene3d.picking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Box3d;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.navtools.SnapMode;

public class GeomPicker {
    /** Default pick tolerance in pixels. */
    public static final double DEF_TOL_PX = 10.0;
    /** Depth tolerance (world units) below which a target is not hidden by an occluding face. */
    private static final double OCCLUSION_EPS = 1e-4;

    private static final IIsectFilter ACCEPT_ALL = new DefaultFilter();

    private final IPickRoot d_root;
    private View d_view;

    public GeomPicker(IPickRoot root, View view) {
        d_root = root;
        d_view = view;
    }

    public IPickRoot getRoot() {
        return d_root;
    }

    public View getView() {
        return d_view;
    }

    public void setView(View view) {
        d_view = view;
    }

    /** The pick ray through a screen point: {near-plane point, far-plane point}. */
    public static Point3d[] getRay(View view, Point2d sc) {
        return new Point3d[] {view.screenToWorld(new Point3d(sc.x, sc.y, 0)), view.screenToWorld(new Point3d(sc.x, sc.y, 1))};
    }

    public List<IsectInfo> pickPoints(Point2d sc, double tolPx, SnapMode mode, IIsectFilter filter) {
        return pickPoints(d_view, sc, tolPx, mode, filter);
    }

    /**
     * Snap candidates within tolPx pixels of the screen point, best first: vertices before edges before faces,
     * then by the root's class preference, then by screen distance, then nearest first.
     */
    public List<IsectInfo> pickPoints(View view, Point2d sc, double tolPx, SnapMode mode, IIsectFilter filter) {
        if (mode == null || mode == SnapMode.NONE || d_root == null)
            return new ArrayList<>();
        IIsectFilter userFilter = filter != null ? filter : ACCEPT_ALL;
        Point3d[] ray = getRay(view, sc);
        Vector3d dir = new Vector3d();
        dir.sub(ray[1], ray[0]);
        if (dir.lengthSquared() < 1e-30)
            return new ArrayList<>();
        dir.normalize();
        Box3d volume = screenBox(view, sc.x - tolPx, sc.y - tolPx, sc.x + tolPx, sc.y + tolPx);

        List<Hit> hits;
        List<Hit> occluders;
        if (mode == SnapMode.FILTERED_TWO_PASS) {
            occluders = collect(view, sc, tolPx, ray, dir, volume, ACCEPT_ALL);
            hits = collect(view, sc, tolPx, ray, dir, volume, userFilter);
        } else {
            hits = collect(view, sc, tolPx, ray, dir, volume, mode == SnapMode.ANY && filter == null ? ACCEPT_ALL : userFilter);
            occluders = hits;
        }
        Hit occ = occluder(occluders);
        List<Hit> kept = new ArrayList<>();
        for (Hit h : hits) {
            if (occ != null && h.obj != occ.obj && h.rayDist > occ.rayDist + Math.max(OCCLUSION_EPS, occ.rayDist * 1e-3)
                    && d_root.isOcclusionTarget(h.obj))
                continue;
            kept.add(h);
        }
        kept.sort((a, b) -> {
            int c = Integer.compare(a.type.rank(), b.type.rank());
            if (c == 0)
                c = d_root.compare(a.obj, b.obj);
            if (c == 0)
                c = Double.compare(Math.round(a.scDist), Math.round(b.scDist));
            if (c == 0)
                c = Double.compare(a.rayDist, b.rayDist);
            return c;
        });
        List<IsectInfo> rv = new ArrayList<>(kept.size());
        for (Hit h : kept)
            rv.add(new IsectInfo(h.type, h.obj, h.pt, h.boundary, h.sc));
        return rv;
    }

    /** The nearest solid face hit, which hides what lies behind it (null if none). */
    private Hit occluder(List<Hit> hits) {
        Hit best = null;
        for (Hit h : hits) {
            if (h.type != GeomType.FACE || !d_root.isOcclusionSource(h.obj) || d_root.isWireframe(h.obj))
                continue;
            if (best == null || h.rayDist < best.rayDist)
                best = h;
        }
        return best;
    }

    private List<Hit> collect(View view, Point2d sc, double tolPx, Point3d[] ray, Vector3d dir, Box3d volume, IIsectFilter filter) {
        Map<IPickable, ConvexHull> pickables = findPickables(volume);
        Map<Object, List<Hit>> seen = new IdentityHashMap<>();
        List<Hit> rv = new ArrayList<>();
        for (Map.Entry<IPickable, ConvexHull> e : pickables.entrySet()) {
            ConvexHull clip = e.getValue();
            IIsectCollector coll = new IIsectCollector() {
                @Override
                public void add(Object obj, Point3d isect, GeomType type, IPrimitive boundary) {
                    if (isect == null || obj == null || type == null)
                        return;
                    if (clip != null && !clip.acceptsAll() && !clip.contains(isect))
                        return;
                    if (!d_root.isVisible(obj))
                        return;
                    Point3d p = new Point3d(isect);
                    Point3d psc = view.worldToScreen(p);
                    if (Double.isNaN(psc.x) || Double.isNaN(psc.y) || psc.z < -1e-9 || psc.z > 1 + 1e-9)
                        return;
                    double d = Math.hypot(psc.x - sc.x, psc.y - sc.y);
                    if (d > tolPx + 1e-9)
                        return;
                    Vector3d v = new Vector3d();
                    v.sub(p, ray[0]);
                    Hit h = new Hit(obj, p, type, boundary, psc, d, v.dot(dir));
                    List<Hit> prev = seen.computeIfAbsent(obj, k -> new ArrayList<>());
                    for (Hit o : prev) {
                        if (o.type == type && o.pt.epsilonEquals(p, 1e-9))
                            return;
                    }
                    prev.add(h);
                    rv.add(h);
                }

                @Override
                public void addInfinite(Object obj, Point3d isect, GeomType type, IPrimitive boundary) {
                    add(obj, isect, type, boundary);
                }
            };
            d_root.pickPoints(e.getKey(), coll, filter, new Point3d(ray[0]), new Point3d(ray[1]), new Vector3d(dir), volume);
        }
        return rv;
    }

    /** Every pickable that one of the root's pick configs finds in the volume, with the config's clipping region. */
    private Map<IPickable, ConvexHull> findPickables(ITest<AABox> volume) {
        Map<IPickable, ConvexHull> rv = new LinkedHashMap<>();
        IPickConfig[] configs = d_root.getPickConfigs();
        if (configs == null)
            return rv;
        for (IPickConfig cfg : configs) {
            ConvexHull clip = cfg.getClippingRegion();
            ITest<AABox> test = clip == null || clip.acceptsAll() ? volume : box -> {
                Containment a = volume.test(box);
                if (a == Containment.OUTSIDE)
                    return a;
                Containment b = clip.test(box);
                if (b == Containment.OUTSIDE)
                    return b;
                return a == Containment.INSIDE && b == Containment.INSIDE ? Containment.INSIDE : Containment.INTERSECTS;
            };
            d_root.find(cfg, test, (obj, how) -> {
                if (obj == null)
                    return;
                ConvexHull prev = rv.get(obj);
                // an object found without clipping is not clipped at all
                if (prev == null || (clip == null || clip.acceptsAll()))
                    rv.put(obj, clip);
            });
        }
        return rv;
    }

    public List<Object> pickBox(Point2d a, Point2d b, IIsectFilter filter) {
        return pickBox(d_view, a, b, filter);
    }

    /** The visible objects that intersect the screen rectangle a-b (in the order found). */
    public List<Object> pickBox(View view, Point2d a, Point2d b, IIsectFilter filter) {
        List<Object> rv = new ArrayList<>();
        if (d_root == null)
            return rv;
        IIsectFilter f = filter != null ? filter : ACCEPT_ALL;
        double x0 = Math.min(a.x, b.x), x1 = Math.max(a.x, b.x), y0 = Math.min(a.y, b.y), y1 = Math.max(a.y, b.y);
        if (x1 - x0 < 1)
            x1 = x0 + 1;
        if (y1 - y0 < 1)
            y1 = y0 + 1;
        Box3d box = screenBox(view, x0, y0, x1, y1);
        Set<Object> found = new LinkedHashSet<>();
        for (Map.Entry<IPickable, ConvexHull> e : findPickables(box).entrySet()) {
            ConvexHull hull = box.getHull();
            ConvexHull clip = e.getValue();
            if (clip != null && !clip.acceptsAll()) {
                List<Plane3d> planes = new ArrayList<>(Arrays.asList(hull.getPlanes()));
                planes.addAll(Arrays.asList(clip.getPlanes()));
                hull = new ConvexHull(planes);
            }
            d_root.pickBox(e.getKey(), obj -> {
                if (obj != null && d_root.isVisible(obj))
                    found.add(obj);
            }, f, hull);
        }
        rv.addAll(found);
        return rv;
    }

    /** The view volume under a screen rectangle. */
    public static Box3d screenBox(View view, double x0, double y0, double x1, double y1) {
        double[][] xy = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
        Point3d[] c = new Point3d[8];
        for (int i = 0; i < 4; ++i) {
            c[i] = view.screenToWorld(new Point3d(xy[i][0], xy[i][1], 0));
            c[i + 4] = view.screenToWorld(new Point3d(xy[i][0], xy[i][1], 1));
        }
        return new Box3d(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
    }

    /** Objects of the hits, without repeats, in order. */
    public static List<Object> objects(Collection<IsectInfo> hits) {
        Set<Object> rv = new LinkedHashSet<>();
        for (IsectInfo i : hits)
            rv.add(i.obj);
        return new ArrayList<>(rv);
    }

    private static final class Hit {
        final Object obj;
        final Point3d pt;
        final GeomType type;
        final IPrimitive boundary;
        final Point3d sc;
        final double scDist;
        final double rayDist;

        Hit(Object obj, Point3d pt, GeomType type, IPrimitive boundary, Point3d sc, double scDist, double rayDist) {
            this.obj = obj;
            this.pt = pt;
            this.type = type;
            this.boundary = boundary;
            this.sc = sc;
            this.scDist = scDist;
            this.rayDist = rayDist;
        }
    }
}
