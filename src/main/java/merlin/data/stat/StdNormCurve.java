package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class StdNormCurve implements ICurve, Serializable {

	static final long serialVersionUID = 1L;
	private UnitDouble d_min;
	private UnitDouble d_max;
	private UnitDouble d_mean;
	private UnitDouble d_stdDev;

	/**
	 * Constructs a new instance of this class.
	 * @param min the minimum value allowed to be returned by this curve.
	 * @param max the maximum value allowed to be returned by this curve.
	 * @param mean the average value returned by this distribution.
	 * @param sigma the standard deviation of this distribution. must be positive (> 0).
	 */
	public StdNormCurve (UnitDouble min, UnitDouble max, UnitDouble mean, UnitDouble sigma) {
		assert (sigma.getValueNoUnit () > 0);
		d_min = min;
		d_max = max;
		d_mean = mean;
		d_stdDev = sigma;
	}

	/**
	 * Copy constructor. 
	 */
	public StdNormCurve (StdNormCurve curve) {
		this (curve.d_min, curve.d_max, curve.d_mean, curve.d_stdDev);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode () {
		return 420575 + d_min.hashCode () + d_max.hashCode () + d_mean.hashCode () + d_stdDev.hashCode ();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object o) {
		if (o==this) return true;
		if (! (o instanceof StdNormCurve)) return false;
		
		StdNormCurve s = (StdNormCurve) o;
		return d_min.equals (s.d_min) && d_max.equals (s.d_max) && d_mean.equals (s.d_mean) && d_stdDev.equals (s.d_stdDev);
	}
	
	/**
	 * Get a human readable string representing this curve.
	 */
	@Override
	public String toString () {
		StringBuffer result = new StringBuffer ();
		result.append ("u=");
		result.append (d_mean.toString ());
		result.append (" s=");
		result.append (d_stdDev.toString ());
		result.append (" [");
		result.append (d_min.toString ());
		result.append (", ");
		result.append (d_max.toString ());
		result.append ("]");
		return result.toString ();
	}
	
	public UnitDouble getMin () { return d_min; }
	
	@Override
	public UnitDouble getMax () { return d_max; }
	
	public UnitDouble getAvg () {return d_mean;}

	public UnitDouble getStdDev () {return d_stdDev;}

	@Override
	public UnitDouble getValue (Random r) {
		int retries = 0;
		for (;;) {
			double o = r.nextGaussian ();
			UnitDouble oc = d_stdDev.scale (o).add (d_mean);
			
			if (++ retries > 100) {
				UniformCurve uc = new UniformCurve (d_min, d_max);
				return uc.getValue (r);
			}
			else if (!(oc.compareTo (d_min) < 0  ||  oc.compareTo (d_max) > 0))
				return oc.convert (d_mean.getUnit ());
		}
	}
	
}
