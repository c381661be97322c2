/*
 * Represents a discrete distribution as an array of cumulative weight offsets, so a uniform draw
 * in [0,1) maps to a value by binary search. The constructors build that array from weights, and
 * getWeights recovers the weights from the gaps between offsets. Both distribute and Sampler start
 * from those recovered weights: distribute rounds them into a fixed-size finite Urn, while Sampler
 * yields a weighted round-robin sequence with a random starting phase.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

/**
 * A urn which represents a fixed weighted sampling for the distribution.
 *
 * @param <T> The mass type of the urn.
 */
public class InfiniteUrn<T> implements IUrn<T>, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Each entry holds the sum of all earlier weights and its value; offsets are non-decreasing
	 * because weights are asserted non-negative, which the binary search in getValue needs.
	 */
	private final Entry<T>[] d_ballWeights;

	/**
	 * Construct an InfiniteUrn<T> with a sample distribution defined as the given weights.
	 * @param weights A sequence of weights used to define the expected sub-proportion. Assert is on whether the sum of all the values equals 1.0.
	 */
	public InfiniteUrn (Map <T, Double> weights) {
		assert (theUtil.eq (sumWeights (weights.values ()), 1.0, 1e-06));

		d_ballWeights = new Entry [weights.size ()];
		int idx = 0;
		double totalWeight = 0;
		for (Map.Entry <T, Double> e: weights.entrySet ()) {
			// The offset is stored before adding this weight, so a 0.2, b 0.5, c 0.3 give offsets
			// 0, 0.2, 0.7.
			d_ballWeights[idx++] = new Entry <T> (totalWeight, e.getKey ());
			totalWeight += e.getValue ();
		}
	}

	/**
	 * Allow for conveniently creating InfiniteUrn<T>s in the form new InfiniteUrn<T> (obj1, weight1, obj2, weight2, ...);
	 */
	public InfiniteUrn (Object ... weights) {
		this (toWeights (weights));
	}

	@SuppressWarnings("unchecked")
	private static <T> Map <T, Double> toWeights (Object ... elems) {
		assert (elems.length % 2 == 0);
		Map <T, Double> w = new LinkedIdentityHashMap<T, Double> ();
		for (int i=0; i<elems.length; i += 2)
			w.put ((T) elems[i], (Double) elems[i+1]);
		return w;
	}

	/**
	 * Generate a finite urn with the given number of balls, distributed according to this urn's weights.
	 */
	public Urn <T> distribute (final int ballCount) {
		Map <T, Double> weights = getWeights ();
		List <Map.Entry<T,Double>> l = new ArrayList <Map.Entry <T,Double>> (weights.entrySet ());
		Collections.sort (l, new Comparator <Map.Entry <T,Double>> () {
			@Override public int compare (Map.Entry <T,Double> o1,Map.Entry <T,Double> o2) {
				return Double.compare (o2.getValue (), o1.getValue ());
			}
		});
		List <T> balls = new ArrayList <T> (ballCount);
		int ballsLeft = ballCount;
		for (Map.Entry <T, Double> e: l) {
			// Heaviest values come first, and each gets its rounded share, at least one ball,
			// capped by what remains: 10 balls with weights 0.5, 0.3, 0.2 give 5, 3, 2.
			int b = (int) Math.round (e.getValue ()*ballCount);
			if (b > ballsLeft)
				b = ballsLeft;
			else if (b == 0)
				b = 1;
			for (int i=0; i<b; ++i)
				balls.add (e.getKey ());
			if ((ballsLeft -= b) <= 0)
				break;
		}
		// Rounding can leave a shortfall; for example, three weights of 1/3 with 10 balls give 3
		// each, and the tenth ball goes to the heaviest value.
		while (ballsLeft > 0) {
			balls.add (l.get (0).getKey ());
			--ballsLeft;
		}
		assert (balls.size () == ballCount);
		return new Urn <T> (balls);
	}

	private static double sumWeights (Collection<Double> weights) {
		double sum = 0;
		for (double d: weights) {
			assert (d >= 0);
			sum += d;
		}
		return sum;
	}

	/* (non-Javadoc)
	 * @see merlin.data.stat.IUrn#getUnique(java.util.Collection)
	 */
	@Override public void getUnique (Collection <T> target) {
		for (Entry <T> o: d_ballWeights)
			target.add (o.val);
	}

	/* (non-Javadoc)
	 * @see merlin.data.stat.IUrn#getWeights()
	 */
	@Override
	public Map <T, Double> getWeights () {
		Map <T, Double> weights = new LinkedIdentityHashMap<T, Double> ();
		for (int i=0; i<d_ballWeights.length; ++i) {
			Entry <T> prev = d_ballWeights[i];
			// The weight is the gap to the next offset, or to 1 for the last entry: offsets 0,
			// 0.2, 0.7 give 0.2, 0.5, 0.3.
			double f = (i < d_ballWeights.length-1 ? d_ballWeights[i+1].f : 1) - prev.f;
			weights.put (prev.val, f);
		}
		return weights;
	}

	/* (non-Javadoc)
	 * @see merlin.data.stat.IDistributedVal#getValue(java.util.Random)
	 */
	@Override
	public T getValue (Random rand) {
		double d = rand.nextDouble ();
		int idx = Arrays.binarySearch (d_ballWeights, d);
		if (idx < 0) {
			// A miss returns -(insertion point)-1, so this picks the entry just before the
			// insertion point, whose interval holds d: d=0.5 with offsets 0, 0.2, 0.7 gives -3,
			// then 1.
			idx = -idx-2;
			if (idx < 0)
				idx = 0;
		}
		return d_ballWeights[idx].val;
	}

	@Override
	public IUrnSampler<T> getSampler (Random r) {
		return new Sampler<T>(getWeights (), r);
	}

	@Override
	public String toString () {
		return getWeights ().toString ();
	}

	/**
	 * In round n, value i (heaviest first) is emitted until its running total reaches ceil(n *
	 * ratio[i]), and then the next value is visited; after the last value the round advances, so
	 * long-run counts follow the weights.
	 */
	public static class Sampler<T> implements IUrnSampler<T> {

		private final Object[] d_balls;
		private final double[] d_desiredCounts;
		private final int[] d_counts;
		private int d_iteration;
		private int d_samplingIndex;
		private T d_currBall;

		public Sampler (final Map <T, Double> weights, Random r) {
			// sort the keys
			List <Map.Entry <T, Double>> sortedWeights = new ArrayList<Map.Entry<T,Double>> (weights.entrySet ());
			Collections.sort (sortedWeights, new Comparator<Map.Entry<T,Double>> () {
				@Override
				public int compare (Map.Entry<T,Double> e1, Map.Entry<T,Double> e2) { return e2.getValue ().compareTo (e1.getValue ()); }
			});

			// collect the counts and the desired probabilities.
			double lowestProb = (! sortedWeights.isEmpty ())
					? sortedWeights.get (sortedWeights.size ()-1).getValue ()
					: Double.POSITIVE_INFINITY;
			
			d_balls = new Object [sortedWeights.size ()];
			d_desiredCounts = new double [sortedWeights.size ()];
			for (int i=0; i<sortedWeights.size (); ++i) {
				Map.Entry<T,Double> e = sortedWeights.get (i);
				d_balls[i] = e.getKey ();
				// Each ratio is taken to the smallest weight, so every ratio is at least 1:
				// weights 0.5, 0.3, 0.2 give 2.5, 1.5, 1.0.
				d_desiredCounts[i] = e.getValue () / lowestProb;
			}
			d_counts = new int[sortedWeights.size ()];
			Arrays.fill (d_counts, 0);

			// obtain sample ball.
			d_iteration = r.nextInt (d_balls.length) + 1;
			d_samplingIndex = r.nextInt (d_balls.length);

			// 'lower triangle' should have max items.
			for (int i=0; i<d_samplingIndex; ++i)
				d_counts[i] = (int) Math.ceil (d_iteration * d_desiredCounts[i]);
			for (int i=d_samplingIndex; i<d_balls.length; ++i)
				d_counts[i] = (int) Math.ceil ((d_iteration-1) * d_desiredCounts[i]);

			// random sample the 'current'.
			if (d_balls.length > 0) {
				double desired = d_desiredCounts[d_samplingIndex];
				int total = (int) Math.ceil (d_iteration * desired);
				int remaining = total - d_counts[d_samplingIndex];
				// Because the ratio is at least 1, remaining is at least 1; the start value
				// receives between 1 and remaining of this round's emissions and becomes the
				// current sample.
				int extra = 1 + r.nextInt (remaining);
				d_counts[d_samplingIndex] += extra;
				d_currBall = (T) d_balls[d_samplingIndex];
			}
		}

		@Override
		public T getCurrentSample () {
			return d_currBall;
		}

		@Override
		@SuppressWarnings("unchecked")
		public T sampleNext () {
			// Returns the sample that was current before the call and then advances. For example,
			// ratios 2.5, 1.5, 1.0 give round 1 targets 3, 2, 1 (a a a b b c) and round 2 targets
			// 5, 3, 2 (a a b c).
			final T prev = d_currBall;
			for (;;) {
				if (d_samplingIndex < d_desiredCounts.length) {
					// fill out 'current' if needed.
					int i = d_samplingIndex;
					int count = (int) Math.ceil (d_desiredCounts[i] * d_iteration);
					if (d_counts[i] >= count)
						++d_samplingIndex;
					else {
						d_currBall = (T) d_balls[i];
						++d_counts[i];
						break;
					}
				}
				else {
					d_samplingIndex = 0;
					d_iteration += 1;
				}
			}
			return prev;
		}
	}

	/**
	 * Comparable to Double rather than Entry, so Arrays.binarySearch can compare a raw draw
	 * directly with each offset.
	 */
	private static class Entry<T> implements Comparable<Double>, Serializable {
		private static final long serialVersionUID = 1L;
		
		public final double f;
		public final T val;

		public Entry (double f, T val) {
			this.f = f;
			this.val = val;
		}

		@Override
		public int compareTo (Double x) {
			return Double.compare (f, x);
		}
	}
}
