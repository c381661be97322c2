/* Stand-in for the vendor's inferno simulator library (not available): occupant priority value from a level and a random factor. */
package inferno.data2;

public final class OccPriority {
    private OccPriority() {
    }

    /** @param factor in [0,1): orders occupants within the same level. */
    public static double init(int level, double factor) {
        return level + 0.999d * Math.max(0d, Math.min(1d, factor));
    }
}
