/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): explicit texture coordinates of a mesh: a pool of coordinates and per-element indices. */
package thunderheadeng.scene3d.geom;

import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;

public class UVMesh implements IUVObj {
    private static final long serialVersionUID = 1L;

    private final Point2d[] d_uv;
    private final int[] d_indices;
    private final byte d_primType;

    public UVMesh(Point2d[] uv, int[] indices, byte primType) {
        d_uv = uv.clone();
        d_indices = indices.clone();
        d_primType = primType;
    }

    private int vertsPerElement() {
        return Mesh.getNumVertsPerElement(d_primType);
    }

    @Override
    public IUVPrimIterator iterator(int startPrim) {
        return new IUVPrimIterator() {
            int i = startPrim;

            @Override public boolean hasNext() { return true; }

            @Override
            public IUVPrim next() {
                int n = vertsPerElement();
                Point2d[] uv = new Point2d[n];
                for (int k = 0; k < n; ++k) {
                    int idx = i * n + k;
                    uv[k] = idx < d_indices.length && d_indices[idx] < d_uv.length ? d_uv[d_indices[idx]] : new Point2d();
                }
                ++i;
                return new UVPoly(uv);
            }
        };
    }
}
