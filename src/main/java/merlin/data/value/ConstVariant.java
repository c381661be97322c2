package merlin.data.value;

import java.io.Serializable;

import thunderheadeng.util.theUtil;

/**
 * Wrapper for a constant (non-varying) value
 */
public class ConstVariant<ValType> implements IVariant<ValType>, Serializable {
    static final long serialVersionUID = 1L;
    public final ValType value;

    public ConstVariant(ValType value) {
        this.value = value;
    }

    public boolean equals(Object o) {
        return o == this
                || (o instanceof ConstVariant && theUtil.equal(((ConstVariant) o).value, value));
    }

    public int hashCode() {
        // Translate this class so we have a different hash basis
        return 0xe233ffa3 ^ theUtil.hashCode(value);
    }
}
