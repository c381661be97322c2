/* Stand-in for the ODA Teigha CAD SDK (not available): splits imported geometry into its faces and its other primitives (lines, points), with the matching display properties. */
package thunderheadeng.teigha;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.IUVObj;
import thunderheadeng.scene3d.geom.IUVPrim;
import thunderheadeng.scene3d.geom.IUVPrimIterator;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UVBuilder;
import thunderheadeng.scene3d.geom.UVEmpty;
import thunderheadeng.util.Pair;

public final class TeighaUtil {
    private TeighaUtil() {
    }

    /** The face part and the non-face part of a geometry (either may be null). */
    public static class SplitGeom {
        public final IGeom faces;
        public final IGeom nonFaces;
        /** Primitive ranges {offset, count} of the parts in the original geometry. */
        private final List<int[]> d_faceRanges;
        private final List<int[]> d_nonFaceRanges;
        private final int d_total;

        SplitGeom(IGeom faces, IGeom nonFaces, List<int[]> faceRanges, List<int[]> nonFaceRanges, int total) {
            this.faces = faces;
            this.nonFaces = nonFaces;
            d_faceRanges = faceRanges;
            d_nonFaceRanges = nonFaceRanges;
            d_total = total;
        }

        public Pair<IPropsSrc, IUVObj> getFaceProps(IPropsSrc props, IUVObj texuv) {
            return select(props, texuv, d_faceRanges);
        }

        public Pair<IPropsSrc, IUVObj> getNonFaceProps(IPropsSrc props, IUVObj texuv) {
            return select(props, texuv, d_nonFaceRanges);
        }

        private Pair<IPropsSrc, IUVObj> select(IPropsSrc props, IUVObj texuv, List<int[]> ranges) {
            PropsBuilder pb = new PropsBuilder();
            for (int[] r : ranges)
                for (int i = r[0]; i < r[0] + r[1];) {
                    int n = Math.max(1, Math.min(props.getUniformCount(i, r[0] + r[1] - i), r[0] + r[1] - i));
                    pb.add(props.get(i), n);
                    i += n;
                }
            IUVObj uv = UVEmpty.OBJ;
            if (texuv != null && texuv != UVEmpty.OBJ) {
                UVBuilder ub = new UVBuilder();
                IUVPrimIterator it = texuv.iterator(0);
                int ri = 0;
                for (int i = 0; i < d_total && ri < ranges.size(); i++) {
                    IUVPrim p = it.next();
                    int[] r = ranges.get(ri);
                    if (i >= r[0] && i < r[0] + r[1])
                        ub.add(p);
                    if (i == r[0] + r[1] - 1)
                        ri++;
                }
                uv = ub.finish();
            }
            return new Pair<IPropsSrc, IUVObj>(pb.finalizeProps(), uv);
        }
    }

    /**
     * Splits a geometry (groups are looked into) into faces and the rest.
     *
     * @param addedMats materials created during the import (not needed by this stand-in)
     */
    @SuppressWarnings("rawtypes")
    public static SplitGeom splitGeom(IGeom geom, IdentityHashMap addedMats) {
        List<IGeom> faces = new ArrayList<>(), others = new ArrayList<>();
        List<int[]> faceRanges = new ArrayList<>(), otherRanges = new ArrayList<>();
        int total = collect(geom, 0, faces, others, faceRanges, otherRanges);
        return new SplitGeom(group(faces), group(others), faceRanges, otherRanges, total);
    }

    private static int collect(IGeom g, int offset, List<IGeom> faces, List<IGeom> others, List<int[]> faceRanges,
            List<int[]> otherRanges) {
        if (g instanceof GeomGroup) {
            int n = 0;
            for (IGeom c : ((GeomGroup) g).children)
                n += collect(c, offset + n, faces, others, faceRanges, otherRanges);
            return n;
        }
        int n = g.getNumPrims(7);
        if (n == 0)
            return 0;
        if (g.getNumPrims(~1) == 0) {
            faces.add(g);
            faceRanges.add(new int[] { offset, n });
        } else {
            others.add(g);
            otherRanges.add(new int[] { offset, n });
        }
        return n;
    }

    private static IGeom group(List<IGeom> parts) {
        if (parts.isEmpty())
            return null;
        return parts.size() == 1 ? parts.get(0) : new GeomGroup(parts);
    }
}
