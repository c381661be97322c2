/*
 * Turns a legacy mesh into grouped library meshes and builds one display-property entry per
 * face-set element. The mesh is a shared point array plus face sets that each index it as points,
 * segments, triangles or quads. convertGeom and convertProps both walk d_faceSets in the same
 * order, so the element properties line up with the grouped geometry.
 */
package merlin.legacy.v0013.data.geom;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.HashPool;

public class Mesh extends Geom3D {

    static final long serialVersionUID = 1L;

    /*
     * The following should correspond to the corresponding values in
     * thunderheadeng.geometry.objs.Mesh. Don't change it or very bad things will
     * happen
     */

    public static final byte POLYTYPE_POINTS = 0;
    public static final byte POLYTYPE_LINESEGS = 1;
    public static final byte POLYTYPE_TRIANGLES = 2;
    public static final byte POLYTYPE_QUADS = 3;

    /**
     * Every face set indexes into the same inherited d_points array.
     */
    public FaceSet[] d_faceSets;

    @Override
    protected IGeom convertGeom() {
        List<IGeom> polys = new ArrayList<IGeom>(d_faceSets.length);
        for (FaceSet faceSet : d_faceSets) {
            byte polytype;
            // Known face types pass through unchanged, and any other byte value is treated as
            // points; for example, a face type of 7 builds a point mesh.
            switch (faceSet.d_faceType) {
                case Mesh.POLYTYPE_LINESEGS:
                    polytype = POLYTYPE_LINESEGS;
                    break;
                case Mesh.POLYTYPE_TRIANGLES:
                    polytype = POLYTYPE_TRIANGLES;
                    break;
                case Mesh.POLYTYPE_QUADS:
                    polytype = POLYTYPE_QUADS;
                    break;
                default:
                    polytype = POLYTYPE_POINTS;
                    break;
            }
            polys.add(new thunderheadeng.geometry.objs.Mesh(d_points,
                    faceSet.d_indices, polytype));
        }
        // The per-face-set meshes are merged into one geometry, one mesh per face set.
        return GeomUtil.group(polys);
    }

    @Override
    protected IPropsSrc convertProps(HashPool<IPrimProps> commonProps,
            IGeom geom) {
        // Base properties for the whole mesh; each element gets these unless its face set gives it
        // a FaceProp of its own.
        IPrimProps backProps = super.convertMeta(commonProps,
                getPrimTypes(geom), false);
        PropsBuilder builder = new PropsBuilder();
        for (FaceSet faceSet : d_faceSets) {
            int numElements = faceSet.getNumElements();
            for (int i = 0; i < numElements; i++) {
                IPrimProps props = faceSet.getProps(i, backProps);
                // Each element's properties are passed through commonProps.getExisting before
                // being added, so the builder gets one entry per element across all face sets.
                builder.add(commonProps.getExisting(props));
            }
        }
        return builder.finalizeProps();
    }

    public static class FaceSet implements Serializable {

        static final long serialVersionUID = 1L;

        public byte d_faceType;
        public int[] d_indices;
        public FaceProp[] d_faceProps;

        /**
         * Counts elements by dividing the index count by the vertices per element, so 12 triangle
         * indices give 4 and 12 quad indices give 3. Integer division drops any remainder, so 7
         * triangle indices give 2. Unknown types count one element per index.
         */
        private int getNumElements() {
            switch (d_faceType) {
                case POLYTYPE_LINESEGS:
                    return d_indices.length / 2;
                case POLYTYPE_TRIANGLES:
                    return d_indices.length / 3;
                case POLYTYPE_QUADS:
                    return d_indices.length / 4;
                default:
                    return d_indices.length;
            }
        }

        /**
         * Returns baseProps unchanged when the face set has no per-element properties or this
         * element's entry is null. A non-null d_faceProps needs at least getNumElements entries,
         * or the lookup throws ArrayIndexOutOfBoundsException.
         */
        private IPrimProps getProps(int elementIndex, IPrimProps baseProps) {
            if (d_faceProps == null) {
                return baseProps;
            }

            final FaceProp faceProp = d_faceProps[elementIndex];
            if (faceProp == null) {
                return baseProps;
            }

            // primitive type passed to optimize()
            final byte primType;
            switch (d_faceType) {
                case POLYTYPE_LINESEGS:
                    primType = 2;
                    break;
                case POLYTYPE_TRIANGLES:
                case POLYTYPE_QUADS:
                    primType = 1;
                    break;
                default:
                    primType = 4;
                    break;
            }

            // Only the color comes from the FaceProp; edge width, stipple, point size and options
            // are copied from baseProps, and the second value is null.
            return new IPrimProps.GenericProps(faceProp.color, null, baseProps
                    .getEdgeWidth(), baseProps.getEdgeStipple(), baseProps
                    .getPointSize(), baseProps.getOptions())
                    .optimize(primType);
        }
    }
}
