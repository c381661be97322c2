package merlin.data.stat;

import java.util.Random;

import thunderheadeng.units.UnitDouble;

/**
 * Interface for generic curves for modeling random processes.
 * Each point on the curve represents a possible outcome.
 */
public interface ICurve extends IDistributedVal<UnitDouble> {
	/**
	 * Get a random value on the curve.
	 * @param r the random source.
	 * @return a value correctly weighted by the curve.
	 */
	@Override
	UnitDouble getValue (Random r);
	
	/**
	 * Get the maximum value in the curve's domain.
	 */
	UnitDouble getMax ();
}
