/* Stand-in for the vendor's inferno simulator library (not available): a walking speed modifier (constant speed or factor). */
package inferno.data2;

import java.io.Serializable;

public final class SpeedModifier implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        CONSTANT,
        FACTOR
    }

    public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1d);

    public final Type type;
    public final double value;

    public SpeedModifier(Type type, double value) {
        this.type = type;
        this.value = value;
    }

    /** @return the modified speed. */
    public double apply(double speed) {
        return type == Type.CONSTANT ? value : speed * value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SpeedModifier))
            return false;
        SpeedModifier m = (SpeedModifier) o;
        return type == m.type && Double.compare(value, m.value) == 0;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + Double.hashCode(value);
    }

    @Override
    public String toString() {
        return type + " " + value;
    }
}
