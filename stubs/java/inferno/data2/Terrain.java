/* Stand-in for the vendor's inferno simulator library (not available): terrain kind of a triangle: open floor or a stair with rise and run. */
package inferno.data2;

import java.io.ObjectStreamException;
import java.io.Serializable;

public final class Terrain implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final Terrain OPEN = new Terrain(0d, 0d);

    public final double rise;
    public final double run;

    public Terrain(double rise, double run) {
        this.rise = rise;
        this.run = run;
    }

    public boolean isOpen() {
        return rise == 0d && run == 0d;
    }

    public boolean isStair() {
        return !isOpen();
    }

    private Object readResolve() throws ObjectStreamException {
        return isOpen() ? OPEN : this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Terrain))
            return false;
        Terrain t = (Terrain) o;
        return Double.compare(rise, t.rise) == 0 && Double.compare(run, t.run) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(rise) * 31 + Double.hashCode(run);
    }

    @Override
    public String toString() {
        return isOpen() ? "open" : "stair(" + rise + "/" + run + ")";
    }
}
