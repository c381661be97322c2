/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): the same texture-coordinate generator for every primitive. */
package thunderheadeng.scene3d.geom;

public class UVUniform implements IUVObj {
    private static final long serialVersionUID = 1L;

    private final IUVPrim d_prim;

    public UVUniform(IUVPrim prim) {
        d_prim = prim;
    }

    @Override
    public IUVPrimIterator iterator(int startPrim) {
        return new IUVPrimIterator() {
            @Override public boolean hasNext() { return true; }
            @Override public IUVPrim next() { return d_prim; }
        };
    }
}
