/*
 * Value object wrapping a float opacity; equality compares the float numerically and the hash is
 * built from its raw bit pattern.
 */
package merlin.data;

/**
 * Simple immutable class holding an opacity value.
 */
public class Opacity implements IOpacity {

    public final float val;

    public Opacity(float opacity) {
        val = opacity;
    }



    @Override
    public int hashCode() {
        return Float.floatToRawIntBits(val);
    }



    @Override
    public boolean equals(Object obj) {
        return (obj == this)
                || ((obj instanceof Opacity) && (((Opacity) obj).val == val));
    }



    @Override
    public float getValue() {
        return val;
    }
}
