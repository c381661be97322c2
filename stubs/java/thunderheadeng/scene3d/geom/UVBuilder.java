/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): builds an IUVObj from per-primitive generators. */
package thunderheadeng.scene3d.geom;

import java.util.ArrayList;
import java.util.List;

public class UVBuilder {
    private final List<IUVPrim> d_prims = new ArrayList<>();

    public UVBuilder() {
    }

    public void add(IUVPrim prim) {
        d_prims.add(prim);
    }

    public void add(IUVObj obj, int numPrims) {
        IUVPrimIterator it = obj.iterator(0);
        for (int i = 0; i < numPrims; ++i)
            d_prims.add(it.hasNext() ? it.next() : UVEmpty.PRIM);
    }

    public IUVObj finish() {
        boolean empty = true, uniform = true;
        for (IUVPrim p : d_prims) {
            empty &= p == UVEmpty.PRIM;
            uniform &= p == d_prims.get(0);
        }
        if (empty)
            return UVEmpty.OBJ;
        if (uniform)
            return new UVUniform(d_prims.get(0));
        return new UVList(d_prims.toArray(new IUVPrim[0]));
    }

    /** One generator per primitive. */
    static class UVList implements IUVObj {
        private static final long serialVersionUID = 1L;

        private final IUVPrim[] d_prims;

        UVList(IUVPrim[] prims) {
            d_prims = prims;
        }

        @Override
        public IUVPrimIterator iterator(int startPrim) {
            return new IUVPrimIterator() {
                int i = startPrim;

                @Override public boolean hasNext() { return true; }

                @Override
                public IUVPrim next() {
                    return d_prims.length == 0 ? UVEmpty.PRIM : d_prims[Math.min(i++, d_prims.length - 1)];
                }
            };
        }
    }
}
