package merlin.data.stat;

import java.util.Map;

import thunderheadeng.util.theUtil;

/**
 * Utility methods
 */
public class UrnUtil {
    /**
     * Create a new (infinite) urn. Creates a {@link Urn}
     * if all weights are equal, otherwise creates an {@link InfiniteUrn}.
     * @param obj2Weight mapping of objects to relative weights
     * @param <T> urn type
     * @return newly constructed {@code IUrn}
     */
    public static <T> IUrn<T> newUrn(final Map<T, Double> obj2Weight) {
        double curWeight = Double.NaN;
        for (Map.Entry<T, Double> entry : obj2Weight.entrySet()) {
            if (Double.isNaN(curWeight)) {
                // First entry
                curWeight = entry.getValue();
            } else if (!theUtil.eq(curWeight, entry.getValue(), 1.0E-6)) {
                return new InfiniteUrn<T>(obj2Weight);
            }
        }
        return new Urn<T>(obj2Weight.keySet());
    }

    /**
     * Make a potentially-infinite urn finite
     * @param urn urn to make finite
     * @param amt number of values in a finite urn
     * @param <T> urn type
     * @return, if urn is already finite and amt equals number of values in urm,
     *          then return original urn, otherwise return newly constructed
     *          {@link Urn}
     */
    public static <T> Urn<T> makeFinite(IUrn<T> urn, int amt) {
        if (urn instanceof Urn) {
            Urn<T> fin = (Urn<T>) urn;
            if (fin.getValues().size() == amt) {
                return fin;
            }
        } else if (urn instanceof InfiniteUrn) {
            return ((InfiniteUrn<T>) urn).distribute(amt);
        }
        return new InfiniteUrn<T>(urn.getWeights()).distribute(amt);
    }

    /**
     * Create an infinite urn
     * @param urn urn input
     * @param <T> urn type
     * @return if urn is infinite and already an {@link InfiniteUrn},
     *         then return original urn, otherwise construct new
     *         {@code InfiniteUrn}
     */
    public static <T> InfiniteUrn<T> makeInfinite(IUrn<T> urn) {
        if (urn instanceof InfiniteUrn) {
            return (InfiniteUrn<T>) urn;
        } else {
            return new InfiniteUrn<T>(urn.getWeights());
        }
    }

    public static <T> T getDominant(IUrn<T> urn) {
        double maxWeight = 0;
        T dominant = null;
        for (Map.Entry<T, Double> entry : urn.getWeights().entrySet()) {
            if (entry.getValue() > maxWeight) {
                maxWeight = entry.getValue();
                dominant = entry.getKey();
            }
        }
        return dominant;
    }
}
