/* Stand-in for the vendor's thunderheadeng.io.nativexfer library (not available): the command/result channel to
   the native C++ renderer. There is no native side here; this class plays only what the editor reads back:
   - AgentRenderer: keeps the agent displays added to it, with the state each wrote through writeNativeData
     (visibility, seed, test flag, model, location, radius, height, colour), their visibility and selection; answers
     pickAgent/pickAgents with a ray against each visible agent's upright cylinder, pickAgentsBox with the agents whose
     cylinder's box lies at least partly in the hull's planes, getAgentBoundingBox with the union of those boxes, and
     hands the agents to the stand-in painter (getAgents).
   - nbPFCameraScriptAnim: answers update(t) with the camera along the tour script it wrote: the first node at t = 0,
     each next node reached after its treach and held for its twait, linear in between, back to the first when the
     script loops, from the start again when it repeats.
   Every other command is dropped, and its results read as 0/false/null. Results are read back by the thread that
   asked for them. */
package thunderheadeng.io.nativexfer;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.vecmath.Point3d;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;

public class Native {
    public static final Native manager = new Native();

    private static final String AGENT_RENDERER = "merlin.mv.displays.AgentRenderer";
    private static final String AGENT_DISPLAY = "merlin.mv.displays.AAgentDisplay";
    private static final String CAMERA_SCRIPT = "merlin.mv.animate.animators.nbPFCameraScriptAnim";

    /** An agent display as the renderer draws it. */
    public static final class Agent {
        public final Object display;
        public final Point3d loc;
        public final double radius;
        public final double height;
        /** Red, green and blue, 0 to 1. */
        public final float[] color;
        public final boolean selected;

        Agent(Object display, Object[] w, boolean selected) {
            this.display = display;
            float[] l = (float[]) w[4];
            loc = new Point3d(l[0], l[1], l[2]);
            radius = (Float) w[5];
            height = (Float) w[6];
            color = (float[]) w[7];
            this.selected = selected;
        }

        AABox box() {
            return new AABox(loc.x - radius, loc.y - radius, loc.z, loc.x + radius, loc.y + radius, loc.z + height);
        }

        /** Where the segment a-b first meets the cylinder, as a fraction of a-b (NaN if it misses). */
        double hit(Point3d a, Point3d b) {
            double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z, ox = a.x - loc.x, oy = a.y - loc.y;
            double best = Double.NaN;
            double qa = dx * dx + dy * dy, qb = 2 * (ox * dx + oy * dy), qc = ox * ox + oy * oy - radius * radius;
            if (qc <= 0 && a.z >= loc.z && a.z <= loc.z + height)
                return 0;
            if (qa > 0 && qb * qb - 4 * qa * qc >= 0)
                best = first(best, a, b, (-qb - Math.sqrt(qb * qb - 4 * qa * qc)) / (2 * qa), false);
            if (dz != 0) {
                best = first(best, a, b, (loc.z - a.z) / dz, true);
                best = first(best, a, b, (loc.z + height - a.z) / dz, true);
            }
            return best;
        }

        private double first(double best, Point3d a, Point3d b, double s, boolean cap) {
            if (!(s >= 0 && s <= 1) || s >= best)
                return best;
            double x = a.x + s * (b.x - a.x) - loc.x, y = a.y + s * (b.y - a.y) - loc.y, z = a.z + s * (b.z - a.z);
            boolean on = cap ? x * x + y * y <= radius * radius * (1 + 1e-9) : z >= loc.z - 1e-9 && z <= loc.z + height + 1e-9;
            return on ? s : best;
        }
    }

    private final ThreadLocal<Deque<Object>> d_results = ThreadLocal.withInitial(LinkedList::new);
    /** Each renderer's agent displays and whether each is selected. */
    private final Map<Object, Map<ANativelyMirrored, Boolean>> d_agents = new WeakHashMap<>();

    protected Native() {
    }

    public void execMethod(Class<?> cls, Object target, int methodIndex, Object[] args) {
        String name = cls.getName();
        if (name.equals(AGENT_DISPLAY) && methodIndex == 0)
            ((ANativelyMirrored) target).setWritten(0, new boolean[] {(Boolean) args[0]});
        else if (name.equals(AGENT_RENDERER))
            agentRenderer(target, methodIndex, args);
        else if (name.equals(CAMERA_SCRIPT) && methodIndex == 0)
            cameraScript((ANativelyMirrored) target, ((Number) args[0]).doubleValue());
    }

    private synchronized void agentRenderer(Object renderer, int method, Object[] args) {
        Map<ANativelyMirrored, Boolean> agents = d_agents.computeIfAbsent(renderer, k -> new LinkedHashMap<>());
        Deque<Object> out = d_results.get();
        switch (method) {
        case 0: // addAgents
            for (Object o : (Object[]) args[1])
                agents.putIfAbsent((ANativelyMirrored) o, false);
            break;
        case 1: // removeAgents
            for (Object o : (Object[]) args[1])
                agents.remove(o);
            break;
        case 3: // updateAgentSelection
            Object[] disps = (Object[]) args[1];
            boolean[] sel = (boolean[]) args[3];
            for (int i = 0; i < disps.length; ++i)
                agents.replace((ANativelyMirrored) disps[i], sel[i]);
            break;
        case 8: // pickAgent
        case 9: { // pickAgents
            Point3d a = new Point3d((Double) args[0], (Double) args[1], (Double) args[2]);
            Point3d b = new Point3d((Double) args[3], (Double) args[4], (Double) args[5]);
            double len = a.distance(b);
            List<Object> hits = new ArrayList<>();
            Agent nearest = null;
            double nearestS = Double.NaN;
            for (Agent ag : getAgents(renderer)) {
                double s = ag.hit(a, b);
                if (Double.isNaN(s))
                    continue;
                hits.add(ag.display);
                hits.add((float) (s * len));
                if (nearest == null || s < nearestS) {
                    nearest = ag;
                    nearestS = s;
                }
            }
            if (method == 8) {
                out.add(nearest != null ? nearest.display : null);
                out.add(nearest != null ? nearestS * len : 0.0);
            } else {
                out.add(hits.size() / 2);
                out.addAll(hits);
            }
            break;
        }
        case 10: { // pickAgentsBox
            double[] p = (double[]) args[1];
            Plane3d[] planes = new Plane3d[p.length / 4];
            for (int i = 0; i < planes.length; ++i)
                planes[i] = new Plane3d(p[4 * i], p[4 * i + 1], p[4 * i + 2], p[4 * i + 3]);
            ConvexHull hull = new ConvexHull(planes);
            List<Object> in = new ArrayList<>();
            for (Agent ag : getAgents(renderer)) {
                if (hull.containsAtLeastPart(ag.box()))
                    in.add(ag.display);
            }
            out.add(in.size());
            out.addAll(in);
            break;
        }
        case 11: { // getAgentBoundingBox
            AABox box = new AABox();
            for (Object o : (Object[]) args[1]) {
                Object[] w = ((ANativelyMirrored) o).written();
                if (w != null)
                    box.add(new Agent(o, w, false).box());
            }
            for (double v : new double[] {box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ()})
                out.add((float) v);
            break;
        }
        default: // agentsUpdated (the state is sent when marked dirty), settings
        }
    }

    /** The visible agents of a renderer, for drawing and picking. */
    public synchronized List<Agent> getAgents(Object renderer) {
        List<Agent> rv = new ArrayList<>();
        Map<ANativelyMirrored, Boolean> agents = d_agents.get(renderer);
        if (agents == null)
            return rv;
        for (Map.Entry<ANativelyMirrored, Boolean> e : agents.entrySet()) {
            Object[] w = e.getKey().written();
            if (w != null && ((boolean[]) w[0])[0])
                rv.add(new Agent(e.getKey(), w, e.getValue()));
        }
        return rv;
    }

    private void cameraScript(ANativelyMirrored anim, double t) {
        JSONObject script;
        try {
            script = (JSONObject) new JSONParser().parse((String) anim.written()[0]);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        JSONArray nodes = (JSONArray) script.get("nodes");
        if (nodes.isEmpty())
            return;
        boolean loop = Boolean.TRUE.equals(script.get("loop"));
        int n = nodes.size();
        // the stops: node i reached after its treach (not the first, unless looping back to it), held for its twait
        List<Object[]> legs = new ArrayList<>();
        double total = 0;
        for (int i = 0; i <= n; ++i) {
            if (i == n && !loop)
                break;
            JSONObject node = (JSONObject) nodes.get(i % n);
            double reach = i == 0 ? 0 : num(node.get("treach")), wait = i == n ? 0 : num(node.get("twait"));
            legs.add(new Object[] {node, reach, wait});
            total += reach + wait;
        }
        t -= num(script.get("tstart"));
        if (Boolean.TRUE.equals(script.get("repeat")) && total > 0 && t > total)
            t %= total;
        JSONObject from = (JSONObject) nodes.get(0), to = from;
        double f = 0;
        for (Object[] leg : legs) {
            double reach = (Double) leg[1], wait = (Double) leg[2];
            to = (JSONObject) leg[0];
            if (t < reach) {
                f = Math.max(t, 0) / reach;
                break;
            }
            t -= reach;
            from = to;
            f = 0;
            if (t < wait)
                break;
            t -= wait;
        }
        Deque<Object> out = d_results.get();
        for (String key : new String[] {"loc", "ref", "up", "zoom", "zoomloc", "fov"}) {
            Object a = from.get(key), b = to.get(key);
            if (a instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) a).size(); ++i)
                    out.add((float) lerp(num(((JSONArray) a).get(i)), num(((JSONArray) b).get(i)), f));
            } else {
                out.add((float) lerp(num(a), num(b), f));
            }
        }
    }

    private static double num(Object o) {
        return o != null ? ((Number) o).doubleValue() : 0;
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }

    public void flush() {
    }

    public void lockWriteBuffer() {
        d_results.get().clear();
    }

    public void unlockWriteBuffer() {
        d_results.get().clear();
    }

    public Object read() {
        return d_results.get().poll();
    }

    public int readInt() {
        Object o = read();
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }

    public float readFloat() {
        Object o = read();
        return o instanceof Number ? ((Number) o).floatValue() : 0f;
    }

    public double readDouble() {
        Object o = read();
        return o instanceof Number ? ((Number) o).doubleValue() : 0.0;
    }
}
