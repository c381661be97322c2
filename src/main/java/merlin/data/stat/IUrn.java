package merlin.data.stat;

import java.util.Collection;
import java.util.Map;
import java.util.Random;

/**
 * An urn provides repeatable and consistent random sampling from a discrete distribution.<br>
 * Every possible outcome has an associated weight for that outcome (some non-negative value),
 * and the sum of all the weights must equal 1; this creates a consistent probability for each outcome that sums to 1. 
 *
 * @param <T> The type of outcome for this distribution of values.
 */
public interface IUrn<T> extends IDistributedVal<T> {
	void getUnique (Collection <T> values);
	Map <T, Double> getWeights ();
	
	@Override
	public T getValue (Random rand);
	
	/**
	 * Get a sampler for samples from this urn. The sequence of samples returned by this sampler will eventually follow the distribution of this urn
	 * (where eventually is defined by the particular type of urn).
	 * @param r - the Random source to use.
	 * @return the sampler object for this urn.
	 */
	public IUrnSampler<T> getSampler (Random r);
}
