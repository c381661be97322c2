/*
 * Draws random values from a log-normal distribution, given by its own mean and standard
 * deviation, and clipped to the range [min, max]. getValue converts the mean and deviation into
 * those of the underlying normal, samples that normal, exponentiates it, and rejects results
 * outside the range. After too many rejections it falls back to a uniform draw on the same range.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class LogNormCurve implements ICurve, Serializable {

	static final long serialVersionUID = 1L;
	private UnitDouble d_mean;
	private UnitDouble d_stdev;
	private UnitDouble d_min;
	private UnitDouble d_max;

	/**
	 * With assertions enabled, a deviation that is not positive fails here; the bounds and mean
	 * are not checked.
	 */
	public LogNormCurve (UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble stdev) {
		assert (stdev.getValueNoUnit () > 0);
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdev = stdev;
	}

	public LogNormCurve (LogNormCurve curve) {
		this (curve.getMin (), curve.getMax (), curve.getAvg (), curve.getStDev ());
	}
	
	@Override
	public boolean equals (Object o) {
		if (o==this) return true;
		if (! (o instanceof LogNormCurve)) return false;
		LogNormCurve l = (LogNormCurve) o;
		// Min and max take no part in equality, and hashCode likewise uses only mean and
		// deviation.
		return d_mean.equals (l.getAvg ())  &&  d_stdev.equals (l.getStDev ());
	}
	
	@Override
	public int hashCode () {
		return 31 * d_mean.hashCode () + d_stdev.hashCode ();
	}
	
	@Override
	public String toString () {
		StringBuffer result = new StringBuffer ();
		result.append ("u=");
		result.append (d_mean.toString ());
		result.append (" s=");
		result.append (d_stdev.toString ());
		result.append (" [");
		result.append (d_min);
		result.append (", ");
		result.append (d_max);
		result.append ("]");
		return result.toString ();
	}

	@Override
	public UnitDouble getValue (Random r) {
		final double logMean = getLogMean ();
		final double logStdev = getLogStDev ();
		
		int retries = 0;
		for (;;) {
			// Box-Muller transform
			double u1 = r.nextDouble ();
			double u2 = r.nextDouble ();
			double logNormalVal = Math.sqrt (-2 * Math.log (u1)) * Math.sin (2 * Math.PI * u2);
			double expVal = Math.exp (logMean + logNormalVal*logStdev);
			// The result carries the mean's unit.
			UnitDouble oc = new UnitDouble (expVal, d_mean.getUnit ());
			// The counter rises before the range test, so the 101st draw is discarded even if in
			// range, and a uniform value is returned.
			if (++ retries > 100) {
				UniformCurve uc = new UniformCurve (d_min, d_max);
				return uc.getValue (r);
			}
			else if (!(oc.compareTo (d_min) < 0  ||  oc.compareTo (d_max) > 0))
				return oc;
		}
	}

	/**
	 * Example: mean 10 and deviation 10 give cv 1, so log mean is ln 10 minus half ln 2, about
	 * 1.956, and log deviation is the square root of ln 2, about 0.833.
	 */
	private double getLogMean () {
		// mean of the underlying normal distribution, from the coefficient of variation
		final double cv = d_stdev.getValueNoUnit () / d_mean.getValueNoUnit ();
		return Math.log (d_mean.getValueNoUnit ()) - 0.5 * Math.log (1 + (cv*cv));
	}
	
	private double getLogStDev () {
		// standard deviation of the underlying normal distribution, from the coefficient of variation
		final double cv = d_stdev.getValueNoUnit () / d_mean.getValueNoUnit ();
		return Math.sqrt (Math.log (1 + (cv*cv)));
	}
	
	@Override
	public UnitDouble getMax () { return d_max; }
	
	public UnitDouble getMin () { return d_min; }
	
	public UnitDouble getAvg () {return d_mean;}

	public UnitDouble getStDev () {return d_stdev;}

	
}
