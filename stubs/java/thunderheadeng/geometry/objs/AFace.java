/* Stand-in for the vendor's thunderheadeng.geometry library (not available): base of face primitives. */
package thunderheadeng.geometry.objs;

public abstract class AFace extends APrimitive implements IFace {
    private static final long serialVersionUID = 1L;

    protected AFace() {
    }

    @Override
    protected int primFlag() {
        return 1;
    }
}
