/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): writes geometry for the results viewer in a simple format of its own (the vendor's format is not known):
   int face count; per face: RGBA colour bytes, writeObject(material), int vertex count, xyz floats, int index count, triangle indices,
   int uv count, uv floats. Only faces are written; curves and points are skipped. */
package thunderheadeng.scene3d;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.IUVObj;
import thunderheadeng.scene3d.geom.IUVPrim;
import thunderheadeng.scene3d.geom.IUVPrimIterator;
import thunderheadeng.scene3d.geom.UVEmpty;

public final class GeomWriter {
    public static final int CURR_VERSION = 1;

    private GeomWriter() {
    }

    public static void write(ObjectOutput out, IGeom geom, IPropsSrc props, IUVObj uv, double curveErr, double faceErr) throws IOException {
        List<IPrimitive> prims = new ArrayList<>();
        geom.getAll((p, how) -> prims.add(p));
        List<Integer> faceIdx = new ArrayList<>();
        for (int i = 0; i < prims.size(); ++i) {
            if (prims.get(i) instanceof IFace)
                faceIdx.add(i);
        }
        IUVPrimIterator uvIt = (uv != null ? uv : UVEmpty.OBJ).iterator(0);
        List<IUVPrim> uvs = new ArrayList<>();
        for (int i = 0; i < prims.size(); ++i)
            uvs.add(uvIt.hasNext() ? uvIt.next() : UVEmpty.PRIM);
        out.writeInt(faceIdx.size());
        for (int i : faceIdx) {
            IFace face = (IFace) prims.get(i);
            IPrimProps pp = props != null ? props.get(i) : null;
            Color c = pp != null && pp.getColor() != null ? pp.getColor() : Color.WHITE;
            out.writeByte(c.getRed());
            out.writeByte(c.getGreen());
            out.writeByte(c.getBlue());
            out.writeByte(c.getAlpha());
            out.writeObject(pp != null ? pp.getMaterial() : null);
            Mesh m = face.triangulate(faceErr);
            Point3d[] verts = m != null && m.vertices != null ? m.vertices : new Point3d[0];
            int[] idx = m != null && m.indices != null ? m.indices : new int[0];
            out.writeInt(verts.length);
            for (Point3d p : verts) {
                out.writeFloat((float) p.x);
                out.writeFloat((float) p.y);
                out.writeFloat((float) p.z);
            }
            out.writeInt(idx.length);
            for (int k : idx)
                out.writeInt(k);
            List<Point2d> tex = new ArrayList<>();
            if (m != null && pp != null)
                uvs.get(i).generate(face, pp, m, tex);
            out.writeInt(tex.size());
            for (Point2d t : tex) {
                out.writeFloat((float) t.x);
                out.writeFloat((float) t.y);
            }
        }
    }
}
