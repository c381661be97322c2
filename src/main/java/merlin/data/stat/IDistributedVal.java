package merlin.data.stat;

import java.util.Random;

/**
 * Non-deterministic distribution for modeling random processes. 
 */
public interface IDistributedVal<T> {
	
	/**
	 * Next value from the distribution.
	 * @param rand the random source.
	 * @return a value from the distribution.
	 */
	public T getValue (Random rand);
}
