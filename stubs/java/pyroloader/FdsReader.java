/*
 * Stand-in for the vendor's PyroSim loader library (not available): reads the geometry of an FDS
 * input file (namelist groups MESH, OBST, HOLE, VENT, SURF; FDS4 PDIM) into a data store.
 */
package pyroloader;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FdsReader {
    private static final Color DEF_COLOR = new Color(204, 204, 178);
    private static final Map<String, Color> s_colors = new HashMap<>();

    static {
        s_colors.put("BLACK", Color.BLACK);
        s_colors.put("WHITE", Color.WHITE);
        s_colors.put("RED", Color.RED);
        s_colors.put("GREEN", Color.GREEN);
        s_colors.put("BLUE", Color.BLUE);
        s_colors.put("YELLOW", Color.YELLOW);
        s_colors.put("CYAN", Color.CYAN);
        s_colors.put("MAGENTA", Color.MAGENTA);
        s_colors.put("ORANGE", new Color(255, 128, 0));
        s_colors.put("BROWN", new Color(165, 42, 42));
        s_colors.put("GRAY", Color.GRAY);
        s_colors.put("GREY", Color.GRAY);
        s_colors.put("SILVER", new Color(192, 192, 192));
        s_colors.put("INVISIBLE", Color.WHITE);
    }

    /** One namelist group: name and values by key. */
    static final class Group {
        final String name;
        final Map<String, List<String>> values = new LinkedHashMap<>();

        Group(String name) {
            this.name = name;
        }

        String str(String key) {
            List<String> l = values.get(key);
            return l != null && !l.isEmpty() ? l.get(0) : null;
        }

        double[] nums(String key) throws IOException {
            List<String> l = values.get(key);
            if (l == null)
                return null;
            List<Double> out = new ArrayList<>();
            for (String s : l) {
                int star = s.indexOf('*');
                try {
                    if (star > 0) {
                        int n = Integer.parseInt(s.substring(0, star).trim());
                        double v = parseNum(s.substring(star + 1));
                        for (int i = 0; i < n; i++)
                            out.add(v);
                    } else
                        out.add(parseNum(s));
                } catch (NumberFormatException ex) {
                    throw new IOException("Invalid number '" + s + "' for " + key + " in &" + name);
                }
            }
            double[] a = new double[out.size()];
            for (int i = 0; i < a.length; i++)
                a[i] = out.get(i);
            return a;
        }

        double num(String key, double def) throws IOException {
            double[] a = nums(key);
            return a != null && a.length > 0 ? a[0] : def;
        }

        private static double parseNum(String s) {
            return Double.parseDouble(s.trim().replace('d', 'e').replace('D', 'e'));
        }
    }

    private FdsReader() {
    }

    static IPyroDataStore read(File f, PyroLoadOptions opts) throws IOException {
        if (!f.isFile())
            throw new IOException("File not found: " + f);
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        List<Group> groups = parse(text);
        return build(groups, f.getAbsoluteFile().getParentFile(), opts);
    }

    // ---------------------------------------------------------------- namelist parsing

    static List<Group> parse(String text) throws IOException {
        List<Group> groups = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            int amp = text.indexOf('&', i);
            if (amp < 0)
                break;
            // only a '&' at the start of a line (after blanks) opens a group
            int ls = amp - 1;
            while (ls >= 0 && (text.charAt(ls) == ' ' || text.charAt(ls) == '\t'))
                ls--;
            if (ls >= 0 && text.charAt(ls) != '\n' && text.charAt(ls) != '\r') {
                i = amp + 1;
                continue;
            }
            int j = amp + 1;
            while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_'))
                j++;
            Group g = new Group(text.substring(amp + 1, j).toUpperCase(Locale.ROOT));
            i = parseBody(text, j, g);
            groups.add(g);
        }
        return groups;
    }

    /** Reads key=value items up to the closing '/'; returns the index after it. */
    private static int parseBody(String t, int i, Group g) throws IOException {
        int n = t.length();
        String key = null;
        while (true) {
            while (i < n && (Character.isWhitespace(t.charAt(i)) || t.charAt(i) == ','))
                i++;
            if (i >= n)
                throw new IOException("Unterminated namelist group &" + g.name + " (missing '/')");
            char c = t.charAt(i);
            if (c == '/')
                return i + 1;
            if (c == '\'' || c == '"') {
                int e = t.indexOf(c, i + 1);
                if (e < 0)
                    throw new IOException("Unterminated string in &" + g.name);
                add(g, key, t.substring(i + 1, e));
                i = e + 1;
                continue;
            }
            int s = i;
            int depth = 0;
            while (i < n) {
                char d = t.charAt(i);
                if (d == '(')
                    depth++;
                else if (d == ')')
                    depth--;
                else if (depth == 0 && (Character.isWhitespace(d) || d == ',' || d == '=' || d == '/' || d == '\''
                        || d == '"'))
                    break;
                i++;
            }
            String word = t.substring(s, i);
            int k = i;
            while (k < n && Character.isWhitespace(t.charAt(k)))
                k++;
            if (k < n && t.charAt(k) == '=') {
                int p = word.indexOf('(');
                key = (p >= 0 ? word.substring(0, p) : word).toUpperCase(Locale.ROOT);
                g.values.putIfAbsent(key, new ArrayList<>());
                i = k + 1;
            } else {
                add(g, key, word);
            }
        }
    }

    private static void add(Group g, String key, String value) {
        if (key != null)
            g.values.get(key).add(value);
    }

    // ---------------------------------------------------------------- model building

    private static IPyroDataStore build(List<Group> groups, File dir, PyroLoadOptions opts) throws IOException {
        Map<String, Surface> surfs = new LinkedHashMap<>();
        for (Group g : groups)
            if (g.name.equals("SURF")) {
                String id = g.str("ID");
                if (id == null)
                    continue;
                Color c = color(g, DEF_COLOR);
                PyroTexture tex = null;
                double[] dims = null;
                String map = g.str("TEXTURE_MAP");
                if (map != null) {
                    File tf = new File(map);
                    if (!tf.isAbsolute())
                        tf = new File(dir, map);
                    tex = new PyroTexture(tf.getPath(), null);
                    dims = new double[] { g.num("TEXTURE_WIDTH", 1d), g.num("TEXTURE_HEIGHT", 1d) };
                }
                surfs.put(id, new Surface(id, c, tex, dims));
            }

        List<double[]> meshes = new ArrayList<>();
        List<double[]> holes = new ArrayList<>();
        List<IPyroGeomSrc> objs = new ArrayList<>();
        int nMesh = 0, nObst = 0, nVent = 0, nHole = 0;
        for (Group g : groups) {
            switch (g.name) {
            case "MESH":
            case "GRID": {
                double[] xb = g.nums("XB");
                if (xb == null)
                    continue;
                xb = box(xb, g);
                meshes.add(xb);
                nMesh++;
                String id = g.str("ID");
                objs.add(new Src(IPyroGeomSrc.TYPE_GRID, id != null ? id : "MESH" + nMesh, Geom.box(xb),
                        new IPyroPrimProps[0], new IPyroSurface[0]));
                break;
            }
            case "PDIM": {
                double[] xb = { g.num("XBAR0", 0d), g.num("XBAR", 1d), g.num("YBAR0", 0d), g.num("YBAR", 1d),
                        g.num("ZBAR0", 0d), g.num("ZBAR", 1d) };
                xb = box(xb, g);
                meshes.add(xb);
                nMesh++;
                objs.add(new Src(IPyroGeomSrc.TYPE_GRID, "MESH" + nMesh, Geom.box(xb), new IPyroPrimProps[0],
                        new IPyroSurface[0]));
                break;
            }
            case "HOLE": {
                double[] xb = g.nums("XB");
                if (xb == null)
                    continue;
                holes.add(box(xb, g));
                nHole++;
                break;
            }
            default:
                break;
            }
        }
        for (Group g : groups) {
            if (g.name.equals("OBST")) {
                double[] xb = g.nums("XB");
                if (xb == null)
                    continue;
                xb = box(xb, g);
                nObst++;
                String id = g.str("ID");
                Surface s = surface(surfs, surfId(g), "INERT");
                Props p = new Props(color(g, s.d_color), s);
                List<double[]> parts = Collections.singletonList(xb);
                if (opts.isCutHoles())
                    for (double[] h : holes)
                        parts = subtract(parts, h);
                if (parts.isEmpty())
                    continue;
                IPyroGeom geom;
                if (parts.size() == 1 && parts.get(0) == xb)
                    geom = Geom.box(xb);
                else {
                    List<IPyroGeom> kids = new ArrayList<>();
                    for (double[] b : parts)
                        kids.add(Geom.box(b));
                    geom = Geom.composite(kids);
                }
                IPyroPrimProps[] props = new IPyroPrimProps[geom.getNumPrims()];
                Arrays.fill(props, p);
                objs.add(new Src(IPyroGeomSrc.TYPE_OBST, id != null ? id : "Obstruction" + nObst, geom, props,
                        new IPyroSurface[] { s }));
            } else if (g.name.equals("VENT")) {
                double[] xb = g.nums("XB");
                if (xb == null) {
                    String mb = g.str("MB");
                    if (mb == null || meshes.isEmpty())
                        continue;
                    xb = meshFace(meshes.get(0), mb.toUpperCase(Locale.ROOT));
                    if (xb == null)
                        continue;
                }
                xb = box(xb, g);
                IPyroGeom geom = Geom.quad(xb);
                if (geom == null)
                    continue;
                nVent++;
                String id = g.str("ID");
                Surface s = surface(surfs, surfId(g), "INERT");
                objs.add(new Src(IPyroGeomSrc.TYPE_VENT, id != null ? id : "Vent" + nVent, geom,
                        new IPyroPrimProps[] { new Props(color(g, s.d_color), s) }, new IPyroSurface[] { s }));
            }
        }
        if (!opts.isCutHoles()) {
            int k = 0;
            for (double[] h : holes)
                objs.add(new Src(IPyroGeomSrc.TYPE_HOLE, "Hole" + (++k), Geom.box(h), new IPyroPrimProps[0],
                        new IPyroSurface[0]));
        }
        return new Store(new ArrayList<IPyroSurface>(surfs.values()), objs, nMesh, nObst, nVent, nHole);
    }

    private static String surfId(Group g) {
        String s = g.str("SURF_ID");
        if (s == null) {
            List<String> l = g.values.get("SURF_IDS");
            if (l == null)
                l = g.values.get("SURF_ID6");
            if (l != null && !l.isEmpty())
                s = l.get(0);
        }
        return s;
    }

    private static Surface surface(Map<String, Surface> surfs, String id, String def) {
        if (id == null)
            id = def;
        Surface s = surfs.get(id);
        if (s == null) {
            // predefined FDS surfaces (OPEN, INERT, MIRROR, ...)
            Color c = id.equals("OPEN") ? Color.MAGENTA : DEF_COLOR;
            s = new Surface(id, c, null, null);
            surfs.put(id, s);
        }
        return s;
    }

    private static Color color(Group g, Color def) throws IOException {
        double[] rgb = g.nums("RGB");
        if (rgb != null && rgb.length >= 3) {
            if (rgb[0] <= 1 && rgb[1] <= 1 && rgb[2] <= 1 && (rgb[0] % 1 != 0 || rgb[1] % 1 != 0 || rgb[2] % 1 != 0))
                return new Color((float) rgb[0], (float) rgb[1], (float) rgb[2]);
            return new Color(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
        }
        String name = g.str("COLOR");
        if (name != null) {
            Color c = s_colors.get(name.toUpperCase(Locale.ROOT).replace(' ', '_'));
            if (c != null)
                return c;
        }
        return def;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** @return xb as (x1,x2,y1,y2,z1,z2) with each pair ordered. */
    private static double[] box(double[] xb, Group g) throws IOException {
        if (xb.length < 6)
            throw new IOException("XB needs 6 values in &" + g.name);
        double[] b = new double[6];
        for (int i = 0; i < 3; i++) {
            b[2 * i] = Math.min(xb[2 * i], xb[2 * i + 1]);
            b[2 * i + 1] = Math.max(xb[2 * i], xb[2 * i + 1]);
        }
        return b;
    }

    private static double[] meshFace(double[] m, String mb) {
        double[] b = m.clone();
        switch (mb) {
        case "XMIN": b[1] = b[0]; break;
        case "XMAX": b[0] = b[1]; break;
        case "YMIN": b[3] = b[2]; break;
        case "YMAX": b[2] = b[3]; break;
        case "ZMIN": b[5] = b[4]; break;
        case "ZMAX": b[4] = b[5]; break;
        default: return null;
        }
        return b;
    }

    /** @return the parts of the boxes outside hole h (boxes as x1,x2,y1,y2,z1,z2). */
    static List<double[]> subtract(List<double[]> boxes, double[] h) {
        List<double[]> out = new ArrayList<>();
        for (double[] b : boxes) {
            boolean overlaps = true;
            for (int a = 0; a < 3; a++)
                if (h[2 * a] >= b[2 * a + 1] || h[2 * a + 1] <= b[2 * a])
                    overlaps = false;
            if (!overlaps) {
                out.add(b);
                continue;
            }
            double[] rest = b.clone();
            for (int a = 0; a < 3; a++) {
                if (h[2 * a] > rest[2 * a]) {
                    double[] piece = rest.clone();
                    piece[2 * a + 1] = h[2 * a];
                    out.add(piece);
                    rest[2 * a] = h[2 * a];
                }
                if (h[2 * a + 1] < rest[2 * a + 1]) {
                    double[] piece = rest.clone();
                    piece[2 * a] = h[2 * a + 1];
                    out.add(piece);
                    rest[2 * a + 1] = h[2 * a + 1];
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- data classes

    static final class Surface implements IPyroSurface {
        final String d_name;
        final Color d_color;
        final PyroTexture d_texture;
        final double[] d_dims;

        Surface(String name, Color color, PyroTexture texture, double[] dims) {
            d_name = name;
            d_color = color;
            d_texture = texture;
            d_dims = dims;
        }

        @Override
        public String getName() {
            return d_name;
        }

        @Override
        public Color getColor() {
            return d_color;
        }

        @Override
        public PyroTexture getDiffuseTexture() {
            return d_texture;
        }

        @Override
        public double[] getDimensions() {
            return d_dims;
        }
    }

    static final class Props implements IPyroPrimProps {
        private final Color d_color;
        private final IPyroSurface d_surface;

        Props(Color color, IPyroSurface surface) {
            d_color = color;
            d_surface = surface;
        }

        @Override
        public Color getColor() {
            return d_color;
        }

        @Override
        public double getPointSize() {
            return 1d;
        }

        @Override
        public double getEdgeWidth() {
            return 1d;
        }

        @Override
        public int getEdgeStipple() {
            return (1 << 16) | 0xffff;
        }

        @Override
        public IPyroSurface getMaterial() {
            return d_surface;
        }
    }

    static final class Geom implements IPyroGeom {
        private final int d_type;
        private final PyroPoint3d[] d_corners;
        private final PyroPoint3d[][] d_loops;
        private final List<IPyroGeom> d_children;
        private final PyroPoint3d[] d_bounds;

        private Geom(int type, PyroPoint3d[] corners, PyroPoint3d[][] loops, List<IPyroGeom> children,
                PyroPoint3d[] bounds) {
            d_type = type;
            d_corners = corners;
            d_loops = loops;
            d_children = children;
            d_bounds = bounds;
        }

        static Geom box(double[] b) {
            PyroPoint3d[] c = { new PyroPoint3d(b[0], b[2], b[4]), new PyroPoint3d(b[1], b[3], b[5]) };
            return new Geom(TYPE_BOX, c, new PyroPoint3d[0][], Collections.<IPyroGeom>emptyList(), c);
        }

        /** @return a quad for a box that is flat along one axis, or null. */
        static Geom quad(double[] b) {
            PyroPoint3d[] loop;
            if (b[0] == b[1])
                loop = new PyroPoint3d[] { new PyroPoint3d(b[0], b[2], b[4]), new PyroPoint3d(b[0], b[3], b[4]),
                        new PyroPoint3d(b[0], b[3], b[5]), new PyroPoint3d(b[0], b[2], b[5]) };
            else if (b[2] == b[3])
                loop = new PyroPoint3d[] { new PyroPoint3d(b[0], b[2], b[4]), new PyroPoint3d(b[0], b[2], b[5]),
                        new PyroPoint3d(b[1], b[2], b[5]), new PyroPoint3d(b[1], b[2], b[4]) };
            else if (b[4] == b[5])
                loop = new PyroPoint3d[] { new PyroPoint3d(b[0], b[2], b[4]), new PyroPoint3d(b[1], b[2], b[4]),
                        new PyroPoint3d(b[1], b[3], b[4]), new PyroPoint3d(b[0], b[3], b[4]) };
            else
                return null;
            PyroPoint3d[] bounds = { new PyroPoint3d(b[0], b[2], b[4]), new PyroPoint3d(b[1], b[3], b[5]) };
            return new Geom(TYPE_POLYGON, null, new PyroPoint3d[][] { loop }, Collections.<IPyroGeom>emptyList(),
                    bounds);
        }

        static Geom composite(List<IPyroGeom> kids) {
            double[] mn = { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
            double[] mx = { -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
            for (IPyroGeom k : kids) {
                PyroPoint3d[] bb = k.getBoundingBox();
                mn[0] = Math.min(mn[0], bb[0].x);
                mn[1] = Math.min(mn[1], bb[0].y);
                mn[2] = Math.min(mn[2], bb[0].z);
                mx[0] = Math.max(mx[0], bb[1].x);
                mx[1] = Math.max(mx[1], bb[1].y);
                mx[2] = Math.max(mx[2], bb[1].z);
            }
            PyroPoint3d[] bounds = { new PyroPoint3d(mn[0], mn[1], mn[2]), new PyroPoint3d(mx[0], mx[1], mx[2]) };
            return new Geom(TYPE_COMPOSITE, null, new PyroPoint3d[0][], Collections.unmodifiableList(kids), bounds);
        }

        @Override
        public int getType() {
            return d_type;
        }

        @Override
        public PyroPoint3d[] getCorners() {
            return d_corners;
        }

        @Override
        public PyroPoint3d[] getBoundingBox() {
            return d_bounds;
        }

        @Override
        public PyroPoint3d[][] getLoops() {
            return d_loops;
        }

        @Override
        public IPyroGeom getBaseGeom() {
            return null;
        }

        @Override
        public double[] getTransform() {
            return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
        }

        @Override
        public Collection<IPyroGeom> getChildren() {
            return d_children;
        }

        @Override
        public int getNumPrims() {
            switch (d_type) {
            case TYPE_BOX:
                return 6;
            case TYPE_POLYGON:
                return 1;
            default:
                int n = 0;
                for (IPyroGeom k : d_children)
                    n += k.getNumPrims();
                return n;
            }
        }

        @Override
        public int getSubType() {
            return 0;
        }

        @Override
        public PyroPoint3d[] getVerts() {
            return new PyroPoint3d[0];
        }

        @Override
        public int[] getIndices() {
            return new int[0];
        }
    }

    static final class Src implements IPyroGeomSrc {
        private final int d_type;
        private final String d_name;
        private final IPyroGeom d_geom;
        private final IPyroPrimProps[] d_props;
        private final IPyroSurface[] d_surfaces;
        private final TexCoords d_tex;

        Src(int type, String name, IPyroGeom geom, IPyroPrimProps[] props, IPyroSurface[] surfaces) {
            d_type = type;
            d_name = name;
            d_geom = geom;
            d_props = props;
            d_surfaces = surfaces;
            d_tex = new TexCoords(new int[geom.getNumPrims()][], new PyroPoint2d[0]);
        }

        @Override
        public int getType() {
            return d_type;
        }

        @Override
        public String getName() {
            return d_name;
        }

        @Override
        public Collection<IPyroGeomSrc> getChildren() {
            return Collections.emptyList();
        }

        @Override
        public IPyroGeom getGeom() {
            return d_geom;
        }

        @Override
        public IPyroPrimProps[] getPrimProps() {
            return d_props;
        }

        @Override
        public TexCoords getTexCoords() {
            return d_tex;
        }

        @Override
        public IPyroSurface[] getSurfaces() {
            return d_surfaces;
        }
    }

    static final class Store implements IPyroDataStore {
        private final List<IPyroSurface> d_surfaces;
        private final List<IPyroGeomSrc> d_objs;
        private final int[] d_counts;

        Store(List<IPyroSurface> surfaces, List<IPyroGeomSrc> objs, int... counts) {
            d_surfaces = Collections.unmodifiableList(surfaces);
            d_objs = Collections.unmodifiableList(objs);
            d_counts = counts;
        }

        @Override
        public String getPyroSimRevision() {
            return "FDS text reader (stand-in)";
        }

        @Override
        public void printSummary(PrintStream out) {
            out.printf("FDS model: %d meshes, %d obstructions, %d vents, %d holes, %d surfaces%n", d_counts[0],
                    d_counts[1], d_counts[2], d_counts[3], d_surfaces.size());
        }

        @Override
        public Collection<IPyroSurface> getSurfaces() {
            return d_surfaces;
        }

        @Override
        public Collection<IPyroGeomSrc> getGeomObjs() {
            return d_objs;
        }
    }
}
