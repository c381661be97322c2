package merlin.data.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * This is a generic urn/multi-nominial distribution.  That is to say, given the set of discrete values, it produces elements from that set,
 * each weighted by how often it occurs in the list of values.
 * Every Urn is equivalent to its sole list of values.  It is empty if values.size==0. 
 * 
 */

public class Urn<T> implements Serializable, IUrn<T> {
	
	private static final long serialVersionUID = -2045357536456688958L;
	private List <T> d_values;

	/**
	 * Create an urn from the given values.
	 */
	public Urn (T... values) {
		this (Arrays.asList (values));
	}

	public Urn (Collection<? extends T> values) {
		if (values==null || values.size()<= 0)
			d_values = Collections.emptyList ();
		else
			d_values = new ArrayList <T> (values);
	}

	/* (non-Javadoc)
	 * @see merlin.data.stat.IUrn#getUnique(java.util.Collection)
	 */
	@Override public void getUnique (Collection <T> target) {
		target.addAll (d_values);
	}
	
	/* (non-Javadoc)
	 * @see merlin.data.stat.IUrn#getWeights()
	 */
	@Override
	public Map <T, Double> getWeights () {
		Map <T, Double> results = new LinkedIdentityHashMap<T, Double> ();
		for (Object key: d_values) {
			Double value = results.get (key);
			if (value == null)
				results.put ((T)key, 1d);
			else
				results.put ((T)key, value + 1);
		}
		for (Map.Entry<T, Double> e: results.entrySet ())
			e.setValue (e.getValue () / d_values.size ());
		return results;
	}
	
	public Map <T, Integer> getCounts () {
		Map <T, Integer> results = new LinkedIdentityHashMap<T, Integer> ();
		for (Object key: d_values) {
			Integer value = results.get (key);
			if (value == null)
				results.put ((T)key, 1);
			else
				results.put ((T)key, value + 1);
		}
		return results;
	}



	@Override
	public boolean equals (Object o) {
		return (o==this)  ||  (o instanceof Urn && ((Urn<?>) o).d_values.equals (d_values));
	}
	
	@Override
	public int hashCode () {
		return 0x95fa3 ^ d_values.hashCode ();
	}
	
	public List <T> getValues () {
		return d_values;
	}
	
	@Override
	public T getValue (Random random) {
		if (d_values.size () == 0)
			return null;
		int index = random.nextInt (d_values.size ());
		return d_values.get (index);
	}
	
	public Urn <T> shuffleRandomly (Random random) {
		Urn <T> result = new Urn<T> (d_values);
		Collections.shuffle (result.d_values, random);
		return result;
	}


	@Override
	public IUrnSampler<T> getSampler (Random r) {
		int startIndex = r.nextInt (d_values.size ());
		return new Sampler<T>(this, startIndex);
	}
	
	@Override
	public String toString () {
		return Arrays.toString (d_values.toArray ());
	}
	
	private static class Sampler<T> implements IUrnSampler<T> {
		private final Urn<T> d_urn;
		private int d_samplingIndex;
		
		public Sampler (Urn<T> urn, int index) {
			d_urn = urn;
			d_samplingIndex = index;
		}

		@Override
		public T getCurrentSample () {
			return d_urn.d_values.get (d_samplingIndex);
		}

		// round robin
		@Override
		public T sampleNext () {
			T result = getCurrentSample ();
			d_samplingIndex = (d_samplingIndex + 1) % d_urn.d_values.size ();
			return result;
		}
		
	}
}
