/* Stand-in for the ODA Teigha CAD SDK (not available): collects the imported entities as display geometry, one entity per layer (a triangle mesh, a quad mesh and a line mesh, coloured per primitive); a drawing material named for faces becomes the editor's material through the callback, once per name. */
package thunderheadeng.teigha;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PoolOptimizer;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UVEmpty;

public class GeomImportSession implements IImportSession {
    /** A layer and its entities. */
    public static class Layer {
        public final String name;
        public final List<Entity> entities = new ArrayList<>();

        public Layer(String name) {
            this.name = name;
        }
    }

    /** Imported geometry with its display properties. */
    public static class Entity {
        public final String name;
        public final DisplayGeom dg;

        public Entity(String name, DisplayGeom dg) {
            this.name = name;
            this.dg = dg;
        }
    }

    /** A drawing material. */
    public static class Material {
        public final String name;

        public Material(String name) {
            this.name = name;
        }
    }

    /** Creates the editor's materials for drawing materials. */
    public abstract static class ACallback {
        private final File d_dir;

        public ACallback(File dir) {
            d_dir = dir;
        }

        /** @return the drawing's folder (for texture files). */
        public File getDir() {
            return d_dir;
        }

        public abstract IMaterial createMaterial(Material m, IMatAttrs attrs);
    }

    /** Geometry gathered for one layer. */
    private static final class Acc {
        final List<Point3d> verts = new ArrayList<>();
        final Map<Point3d, Integer> index = new HashMap<>();
        final List<Integer> tris = new ArrayList<>(), quads = new ArrayList<>(), lines = new ArrayList<>();
        final List<Color> triColors = new ArrayList<>(), quadColors = new ArrayList<>(), lineColors = new ArrayList<>();
        final List<IMaterial> triMats = new ArrayList<>(), quadMats = new ArrayList<>();

        int vert(Point3d p) {
            Integer i = index.get(p);
            if (i == null) {
                i = verts.size();
                verts.add(p);
                index.put(p, i);
            }
            return i;
        }

        boolean isEmpty() {
            return tris.isEmpty() && quads.isEmpty() && lines.isEmpty();
        }
    }

    private final ACallback d_cb;
    private final double d_scale;
    private final PoolOptimizer d_opt;
    private final Map<String, Acc> d_layers = new LinkedHashMap<>();
    private String d_layer = "0";
    private Color d_color = Color.BLACK;
    private String d_material;
    private final Map<String, IMaterial> d_materials = new HashMap<>();

    /**
     * @param srcUnit length unit of the drawing (null = same as dstUnit)
     * @param dstUnit length unit of the result
     */
    public GeomImportSession(ACallback cb, Unit<?> srcUnit, Unit<?> dstUnit, PoolOptimizer opt) {
        d_cb = cb;
        double s = 1d;
        if (srcUnit != null && dstUnit != null && srcUnit.isCompatible(dstUnit))
            s = srcUnit.getConverterTo(dstUnit).convert(1d);
        d_scale = s;
        d_opt = opt != null ? opt : new PoolOptimizer();
    }

    public ACallback getCallback() {
        return d_cb;
    }

    @Override
    public void addLayer(String name, Color color) {
        d_layers.computeIfAbsent(name, n -> new Acc());
    }

    @Override
    public void beginBlockInsert(String blockName) {
    }

    @Override
    public void endBlockInsert() {
    }

    @Override
    public void beginObj(String layer, String entityType, Color color) {
        d_layer = layer != null ? layer : "0";
        d_color = color != null ? color : Color.BLACK;
        d_material = null;
    }

    @Override
    public void setMaterial(String name) {
        d_material = name;
    }

    /** The editor's material for the current drawing material (made at its first use, with the face colour). */
    private IMaterial material() {
        if (d_material == null || d_cb == null)
            return null;
        IMaterial m = d_materials.get(d_material);
        if (m == null) {
            m = d_cb.createMaterial(new Material(d_material), new MatAttrs(d_color, null, 1));
            d_materials.put(d_material, m);
        }
        return m;
    }

    private Point3d pt(Point3d p) {
        return d_opt.getExisting(new Point3d(p.x * d_scale, p.y * d_scale, p.z * d_scale));
    }

    private Acc acc() {
        return d_layers.computeIfAbsent(d_layer, n -> new Acc());
    }

    @Override
    public void addFace(Point3d[] c) {
        Acc a = acc();
        if (c.length == 3 || (c.length == 4 && c[3].equals(c[2]))) {
            if (c[0].equals(c[1]) || c[1].equals(c[2]) || c[0].equals(c[2]))
                return;
            for (int i = 0; i < 3; i++)
                a.tris.add(a.vert(pt(c[i])));
            a.triColors.add(d_color);
            a.triMats.add(material());
        } else if (c.length == 4) {
            for (int i = 0; i < 4; i++)
                a.quads.add(a.vert(pt(c[i])));
            a.quadColors.add(d_color);
            a.quadMats.add(material());
        }
    }

    @Override
    public void addPolyline(Point3d[] pts, boolean closed) {
        Acc a = acc();
        int n = pts.length;
        for (int i = 0; i + 1 < n || (closed && n > 2 && i < n); i++) {
            Point3d p = pt(pts[i]), q = pt(pts[(i + 1) % n]);
            if (p.equals(q))
                continue;
            a.lines.add(a.vert(p));
            a.lines.add(a.vert(q));
            a.lineColors.add(d_color);
        }
    }

    @Override
    public void endObj() {
    }

    /** @return the layers that received geometry, in drawing order. */
    public List<Layer> finalizeGeom() {
        Map<IPrimProps, IPrimProps> pool = new HashMap<>();
        List<Layer> out = new ArrayList<>();
        for (Map.Entry<String, Acc> e : d_layers.entrySet()) {
            Acc a = e.getValue();
            if (a.isEmpty())
                continue;
            Point3d[] verts = a.verts.toArray(new Point3d[0]);
            List<IGeom> parts = new ArrayList<>();
            PropsBuilder props = new PropsBuilder();
            add(parts, props, pool, verts, a.tris, a.triColors, a.triMats, Mesh.POLYTYPE_TRIANGLES);
            add(parts, props, pool, verts, a.quads, a.quadColors, a.quadMats, Mesh.POLYTYPE_QUADS);
            add(parts, props, pool, verts, a.lines, a.lineColors, null, Mesh.POLYTYPE_LINESEGS);
            IGeom geom = parts.size() == 1 ? parts.get(0) : new GeomGroup(parts);
            Layer l = new Layer(e.getKey());
            l.entities.add(new Entity(e.getKey(), new DisplayGeom(geom, UVEmpty.OBJ, props.finalizeProps())));
            out.add(l);
        }
        return out;
    }

    private static void add(List<IGeom> parts, PropsBuilder props, Map<IPrimProps, IPrimProps> pool,
            Point3d[] verts, List<Integer> idx, List<Color> colors, List<IMaterial> mats, byte type) {
        if (idx.isEmpty())
            return;
        int[] ix = new int[idx.size()];
        for (int i = 0; i < ix.length; i++)
            ix[i] = idx.get(i);
        parts.add(new Mesh(verts, ix, type));
        for (int i = 0; i < colors.size(); i++) {
            Color c = colors.get(i);
            IPrimProps p = type == Mesh.POLYTYPE_LINESEGS ? new IPrimProps.Edge(c, 1d, IPrimProps.DEF_STIPPLE, 0)
                    : new IPrimProps.Face(c, mats.get(i), 2);
            props.add(pool.computeIfAbsent(p, x -> x));
        }
    }
}
