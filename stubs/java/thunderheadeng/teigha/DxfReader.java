/* Stand-in for the ODA Teigha CAD SDK (not available): reads an ASCII DXF file (header units, layer table, blocks, materials (MATERIAL objects named by entities or layers with group 347), and the entities LINE, 3DFACE, SOLID, TRACE, LWPOLYLINE, POLYLINE with polyface and polygon meshes, INSERT) into a flat list of world-space objects. */
package thunderheadeng.teigha;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

final class DxfReader {
    /** An entity of the drawing: its type and group codes. */
    private static final class Ent {
        final String type;
        final List<Integer> codes = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        final List<Ent> vertices = new ArrayList<>();

        Ent(String type) {
            this.type = type;
        }

        String str(int code, String def) {
            int i = codes.indexOf(code);
            return i >= 0 ? values.get(i) : def;
        }

        double num(int code, double def) {
            String s = str(code, null);
            if (s == null)
                return def;
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException ex) {
                return def;
            }
        }

        int integer(int code, int def) {
            return (int) num(code, def);
        }

        Point3d pt(int code) {
            return new Point3d(num(code, 0), num(code + 10, 0), num(code + 20, 0));
        }

        boolean has(int code) {
            return codes.contains(code);
        }
    }

    private static final class Block {
        Point3d base = new Point3d();
        final List<Ent> ents = new ArrayList<>();
    }

    /** One output item: an object, or the start/end of a block insert. */
    static final class Item {
        static final int OBJ = 0, BEGIN_INSERT = 1, END_INSERT = 2;

        final int kind;
        final String name;
        final String layer;
        final Color color;
        final List<Point3d[]> faces = new ArrayList<>();
        final List<Point3d[]> lines = new ArrayList<>();
        final List<Boolean> closed = new ArrayList<>();
        /** The name of the drawing material of the faces (null = none). */
        String material;

        Item(int kind, String name, String layer, Color color) {
            this.kind = kind;
            this.name = name;
            this.layer = layer;
            this.color = color;
        }
    }

    private static final int MAX_DEPTH = 16;

    private final List<Integer> d_codes = new ArrayList<>();
    private final List<String> d_values = new ArrayList<>();
    private int d_pos;

    final Map<String, Color> layers = new LinkedHashMap<>();
    /** Material handle (group 347) of each layer that names one. */
    private final Map<String, String> d_layerMats = new HashMap<>();
    /** Name of each MATERIAL object by its handle (group 5). */
    private final Map<String, String> d_matNames = new HashMap<>();
    private final Map<String, Block> d_blocks = new HashMap<>();
    private final List<Ent> d_ents = new ArrayList<>();
    /** $INSUNITS of the header (0 = unitless). */
    int insUnits;
    final List<Item> items = new ArrayList<>();

    private DxfReader() {
    }

    static DxfReader read(File f) throws IOException {
        byte[] bytes = Files.readAllBytes(f.toPath());
        String head = new String(bytes, 0, Math.min(bytes.length, 22), StandardCharsets.ISO_8859_1);
        // A file that starts with a DWG version tag, or whose name ends in .dwg, is refused here,
        // whereas the ODA Teigha SDK reads DWG drawings.
        if (head.startsWith("AC10") || f.getName().toLowerCase(Locale.ROOT).endsWith(".dwg"))
            throw new IOException("DWG drawings are not supported by this build (proprietary format): " + f.getName()
                    + ". Save the drawing as an ASCII DXF file and import that.");
        // Binary DXF is refused here, whereas the ODA Teigha SDK reads binary as well as ASCII
        // DXF.
        if (head.startsWith("AutoCAD Binary DXF"))
            throw new IOException("Binary DXF files are not supported: " + f.getName()
                    + ". Save the drawing as an ASCII DXF file.");
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException ex) {
            text = new String(bytes, StandardCharsets.ISO_8859_1);
        }
        DxfReader r = new DxfReader();
        r.parse(text, f.getName());
        r.flatten();
        return r;
    }

    // ---------------------------------------------------------------- group codes

    private void parse(String text, String name) throws IOException {
        String[] lines = text.split("\r\n|\n|\r", -1);
        for (int i = 0; i + 1 < lines.length; i += 2) {
            String c = lines[i].trim();
            if (c.isEmpty() && i + 2 >= lines.length)
                break;
            try {
                d_codes.add(Integer.parseInt(c));
            } catch (NumberFormatException ex) {
                throw new IOException("Not an ASCII DXF file (bad group code '" + c + "' at line " + (i + 1) + "): "
                        + name);
            }
            d_values.add(lines[i + 1].trim());
        }
        if (d_codes.isEmpty())
            throw new IOException("Empty DXF file: " + name);
        d_pos = 0;
        boolean eof = false;
        while (d_pos < d_codes.size()) {
            if (is(0, "SECTION") && d_pos + 1 < d_codes.size() && d_codes.get(d_pos + 1) == 2) {
                String section = d_values.get(d_pos + 1).toUpperCase(Locale.ROOT);
                d_pos += 2;
                switch (section) {
                case "HEADER": readHeader(); break;
                case "TABLES": readTables(); break;
                case "BLOCKS": readBlocks(); break;
                case "ENTITIES": readEntities(d_ents, "ENDSEC"); break;
                case "OBJECTS": readObjects(); break;
                default: skipTo("ENDSEC"); break;
                }
            } else if (is(0, "EOF")) {
                eof = true;
                break;
            } else
                d_pos++;
        }
        if (!eof && d_ents.isEmpty() && layers.isEmpty())
            throw new IOException("No DXF sections found: " + name);
    }

    private boolean is(int code, String value) {
        return d_codes.get(d_pos) == code && d_values.get(d_pos).equalsIgnoreCase(value);
    }

    private void skipTo(String end) {
        while (d_pos < d_codes.size() && !is(0, end))
            d_pos++;
        d_pos++;
    }

    private void readHeader() {
        while (d_pos < d_codes.size() && !is(0, "ENDSEC")) {
            if (is(9, "$INSUNITS") && d_pos + 1 < d_codes.size()) {
                try {
                    insUnits = Integer.parseInt(d_values.get(d_pos + 1));
                } catch (NumberFormatException ex) {
                    insUnits = 0;
                }
            }
            d_pos++;
        }
        d_pos++;
    }

    private void readTables() {
        while (d_pos < d_codes.size() && !is(0, "ENDSEC")) {
            if (is(0, "LAYER")) {
                Ent e = readEnt();
                String n = e.str(2, null);
                if (n != null) {
                    layers.put(n, aci(Math.abs(e.integer(62, 7)), Color.BLACK));
                    if (e.has(347))
                        d_layerMats.put(n, e.str(347, null));
                }
            } else
                d_pos++;
        }
        d_pos++;
    }

    private void readObjects() {
        while (d_pos < d_codes.size() && !is(0, "ENDSEC")) {
            if (is(0, "MATERIAL")) {
                Ent e = readEnt();
                if (e.has(5) && e.has(1))
                    d_matNames.put(e.str(5, null), e.str(1, null));
            } else
                d_pos++;
        }
        d_pos++;
    }

    /**
     * @return the material name an entity's handle reference stands for: the layer's for none or ByLayer, the
     *         inserting block's for ByBlock, none for Global.
     */
    private String material(String handle, String layer, String parentMat) {
        String name = handle != null ? d_matNames.get(handle) : null;
        if (name == null || name.equalsIgnoreCase("ByLayer")) {
            String lh = d_layerMats.get(layer);
            name = lh != null ? d_matNames.get(lh) : null;
            if (name != null && (name.equalsIgnoreCase("ByLayer") || name.equalsIgnoreCase("ByBlock")))
                name = null;
        } else if (name.equalsIgnoreCase("ByBlock"))
            name = parentMat;
        return name == null || name.equalsIgnoreCase("Global") ? null : name;
    }

    private void readBlocks() {
        while (d_pos < d_codes.size() && !is(0, "ENDSEC")) {
            if (is(0, "BLOCK")) {
                Ent head = readEnt();
                Block b = new Block();
                b.base = head.pt(10);
                readEntities(b.ents, "ENDBLK");
                String n = head.str(2, null);
                if (n != null)
                    d_blocks.put(n, b);
            } else
                d_pos++;
        }
        d_pos++;
    }

    /** Reads the entity starting at the current (0, TYPE) pair. */
    private Ent readEnt() {
        Ent e = new Ent(d_values.get(d_pos).toUpperCase(Locale.ROOT));
        d_pos++;
        while (d_pos < d_codes.size() && d_codes.get(d_pos) != 0) {
            e.codes.add(d_codes.get(d_pos));
            e.values.add(d_values.get(d_pos));
            d_pos++;
        }
        return e;
    }

    private void readEntities(List<Ent> out, String end) {
        while (d_pos < d_codes.size()) {
            if (d_codes.get(d_pos) != 0) {
                d_pos++;
                continue;
            }
            if (is(0, end)) {
                if (!end.equals("ENDSEC"))
                    readEnt();
                else
                    d_pos++;
                return;
            }
            if (is(0, "ENDSEC") || is(0, "EOF"))
                return;
            Ent e = readEnt();
            if (e.type.equals("POLYLINE")) {
                while (d_pos < d_codes.size() && is(0, "VERTEX"))
                    e.vertices.add(readEnt());
                if (d_pos < d_codes.size() && is(0, "SEQEND"))
                    readEnt();
            }
            out.add(e);
        }
    }

    // ---------------------------------------------------------------- geometry

    private void flatten() {
        for (Ent e : d_ents)
            emit(e, new Matrix4d(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1), null, Color.BLACK, null, 0);
    }

    private Color layerColor(String layer) {
        Color c = layers.get(layer);
        if (c == null) {
            c = Color.BLACK;
            layers.put(layer, c);
        }
        return c;
    }

    private void emit(Ent e, Matrix4d xf, String parentLayer, Color parentColor, String parentMat, int depth) {
        String layer = e.str(8, "0");
        if (layer.equals("0") && parentLayer != null)
            layer = parentLayer;
        Color color;
        if (e.has(420)) {
            color = new Color(e.integer(420, 0) & 0xffffff);
        } else {
            int ci = Math.abs(e.integer(62, 256));
            color = ci == 256 ? layerColor(layer) : ci == 0 ? parentColor : aci(ci, Color.BLACK);
        }
        layerColor(layer);
        Item it = new Item(Item.OBJ, e.type, layer, color);
        it.material = material(e.str(347, null), layer, parentMat);
        switch (e.type) {
        case "LINE":
            it.lines.add(new Point3d[] { tx(xf, e.pt(10)), tx(xf, e.pt(11)) });
            it.closed.add(false);
            break;
        case "3DFACE":
            it.faces.add(new Point3d[] { tx(xf, e.pt(10)), tx(xf, e.pt(11)), tx(xf, e.pt(12)), tx(xf, e.pt(13)) });
            break;
        case "SOLID":
        case "TRACE": {
            Point3d p3 = e.has(13) ? e.pt(13) : e.pt(12);
            it.faces.add(new Point3d[] { tx(xf, e.pt(10)), tx(xf, e.pt(11)), tx(xf, p3), tx(xf, e.pt(12)) });
            break;
        }
        case "LWPOLYLINE": {
            double z = e.num(38, 0);
            List<Point3d> pts = new ArrayList<>();
            for (int i = 0; i < e.codes.size(); i++)
                if (e.codes.get(i) == 10) {
                    double x = parse(e.values.get(i));
                    double y = i + 1 < e.codes.size() && e.codes.get(i + 1) == 20 ? parse(e.values.get(i + 1)) : 0;
                    pts.add(tx(xf, new Point3d(x, y, z)));
                }
            if (pts.size() >= 2) {
                it.lines.add(pts.toArray(new Point3d[0]));
                it.closed.add((e.integer(70, 0) & 1) != 0);
            }
            break;
        }
        case "POLYLINE":
            polyline(e, xf, it);
            break;
        case "INSERT": {
            Block b = d_blocks.get(e.str(2, ""));
            if (b == null || depth >= MAX_DEPTH)
                return;
            Matrix4d m = new Matrix4d(xf);
            Matrix4d t = new Matrix4d();
            t.setIdentity();
            t.setTranslation(new Vector3d(e.pt(10)));
            m.mul(t);
            t.setIdentity();
            t.rotZ(Math.toRadians(e.num(50, 0)));
            m.mul(t);
            t.setIdentity();
            t.m00 = e.num(41, 1);
            t.m11 = e.num(42, 1);
            t.m22 = e.num(43, 1);
            m.mul(t);
            t.setIdentity();
            t.setTranslation(new Vector3d(-b.base.x, -b.base.y, -b.base.z));
            m.mul(t);
            String name = e.str(2, "");
            items.add(new Item(Item.BEGIN_INSERT, name, layer, color));
            for (Ent c : b.ents)
                emit(c, m, layer, color, it.material, depth + 1);
            items.add(new Item(Item.END_INSERT, name, layer, color));
            return;
        }
        default:
            return;
        }
        if (!it.faces.isEmpty() || !it.lines.isEmpty())
            items.add(it);
    }

    private void polyline(Ent e, Matrix4d xf, Item it) {
        int flags = e.integer(70, 0);
        if ((flags & 64) != 0) {
            List<Point3d> verts = new ArrayList<>();
            for (Ent v : e.vertices) {
                int vf = v.integer(70, 0);
                if ((vf & 128) != 0 && (vf & 64) == 0) {
                    List<Point3d> face = new ArrayList<>();
                    for (int c = 71; c <= 74; c++) {
                        int i = Math.abs(v.integer(c, 0));
                        if (i > 0 && i <= verts.size())
                            face.add(verts.get(i - 1));
                    }
                    if (face.size() >= 3)
                        it.faces.add(face.toArray(new Point3d[0]));
                } else
                    verts.add(tx(xf, v.pt(10)));
            }
        } else if ((flags & 16) != 0) {
            int m = e.integer(71, 0), n = e.integer(72, 0);
            List<Point3d> verts = new ArrayList<>();
            for (Ent v : e.vertices)
                verts.add(tx(xf, v.pt(10)));
            if (m < 2 || n < 2 || verts.size() < m * n)
                return;
            boolean mClosed = (flags & 1) != 0, nClosed = (flags & 32) != 0;
            for (int i = 0; i < (mClosed ? m : m - 1); i++)
                for (int j = 0; j < (nClosed ? n : n - 1); j++) {
                    int i2 = (i + 1) % m, j2 = (j + 1) % n;
                    it.faces.add(new Point3d[] { verts.get(i * n + j), verts.get(i2 * n + j), verts.get(i2 * n + j2),
                            verts.get(i * n + j2) });
                }
        } else {
            double z = e.num(30, 0);
            boolean is3d = (flags & 8) != 0;
            List<Point3d> pts = new ArrayList<>();
            for (Ent v : e.vertices) {
                if ((v.integer(70, 0) & 16) != 0)
                    continue;
                Point3d p = v.pt(10);
                if (!is3d)
                    p.z = z;
                pts.add(tx(xf, p));
            }
            if (pts.size() >= 2) {
                it.lines.add(pts.toArray(new Point3d[0]));
                it.closed.add((flags & 1) != 0);
            }
        }
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static Point3d tx(Matrix4d m, Point3d p) {
        Point3d q = new Point3d(p);
        m.transform(q);
        return q;
    }

    /** @return the colour of an AutoCAD colour index. */
    static Color aci(int i, Color def) {
        switch (i) {
        case 1: return Color.RED;
        case 2: return Color.YELLOW;
        case 3: return Color.GREEN;
        case 4: return Color.CYAN;
        case 5: return Color.BLUE;
        case 6: return Color.MAGENTA;
        case 7: return Color.BLACK;
        case 8: return new Color(128, 128, 128);
        case 9: return new Color(192, 192, 192);
        default:
            break;
        }
        if (i >= 250 && i <= 255) {
            int g = 51 + (i - 250) * 204 / 5;
            return new Color(g, g, g);
        }
        if (i >= 10 && i <= 249) {
            float hue = ((i / 10) - 1) * 15f / 360f;
            float[] value = { 1f, 0.65f, 0.5f, 0.3f, 0.15f };
            float v = value[(i % 10) / 2];
            float s = (i % 2 == 0) ? 1f : 0.5f;
            return Color.getHSBColor(hue, s, v);
        }
        return def;
    }
}
