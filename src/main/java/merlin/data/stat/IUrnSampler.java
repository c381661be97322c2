package merlin.data.stat;

/**
 * Sequential sampling of an {@link IUrn}.
 * The sequence of samples should follow the distribution of the urn.
 *
 * @param <T> the type of outcome sampled.
 */
public interface IUrnSampler<T> {
	/**
	 * Advance to the next sample.
	 * 
	 * @return the sample that was current before advancing.
	 */
	T sampleNext ();
	
	/**
	 * Get the current sample without advancing.
	 * 
	 * @return the current sample.
	 */
	T getCurrentSample ();
}
