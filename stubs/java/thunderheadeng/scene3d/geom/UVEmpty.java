/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): no texture coordinates (singletons). */
package thunderheadeng.scene3d.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import javax.vecmath.Point2d;

import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.Mesh;

public final class UVEmpty {
    public static final IUVObj OBJ = new EmptyObj();
    public static final IUVPrim PRIM = new EmptyPrim();

    private UVEmpty() {
    }

    private static final class EmptyObj implements IUVObj {
        private static final long serialVersionUID = 1L;

        @Override
        public IUVPrimIterator iterator(int startPrim) {
            return new IUVPrimIterator() {
                @Override public boolean hasNext() { return true; }
                @Override public IUVPrim next() { return PRIM; }
            };
        }

        private Object readResolve() throws ObjectStreamException {
            return OBJ;
        }
    }

    private static final class EmptyPrim implements IUVPrim, Serializable {
        private static final long serialVersionUID = 1L;

        @Override public Src getSource() { return Src.NONE; }
        @Override public void generate(IPolygon poly, IPrimProps props, List<Point2d> out) { }
        @Override public void generate(IFace face, IPrimProps props, Mesh mesh, List<Point2d> out) { }

        private Object readResolve() throws ObjectStreamException {
            return PRIM;
        }
    }
}
