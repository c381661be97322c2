package merlin.data.stat;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class CurveUtil {

	/**
	 * Convert any curve to a constant.
	 * @see ICurve
	 * @param curve the curve to be processed
	 * @return a constant that may have minimal resemblance to the original distribution of the curve.
	 */
	public static ConstantCurve toConstantCurve (ICurve curve) {
		// A constant input yields a new instance, so the result never shares the caller's object.
		if (curve instanceof ConstantCurve)
			return new ConstantCurve ((ConstantCurve)curve);

		// A uniform range collapses to its max, not its midpoint. Normal and log-normal curves
		// collapse to their mean instead.
		if (curve instanceof UniformCurve)
			return new ConstantCurve (curve.getMax ());

		if (curve instanceof StdNormCurve)
			return new ConstantCurve (((StdNormCurve) curve).getAvg ());

		if (curve instanceof LogNormCurve)
			return new ConstantCurve (((LogNormCurve) curve).getAvg ());

		// abort if someone ever extends ICurve, but does not update this method.
		throw new RuntimeException ("No conversion exists for type " + curve.getClass ().getName ());
	}
	
	/**
	 * Convert any curve to a uniform curve whose min is the same as the given curve's min, and the max is the same as the given curve's max.
	 * @param curve the curve to be processed.
	 * @return a uniform curve who preserves the range (min to max) of given curve.
	 */
	public static UniformCurve toUniformCurve (ICurve curve) {
		// A constant becomes a zero-width range with min and max both equal to its value.
		if (curve instanceof ConstantCurve)
			return new UniformCurve (curve.getMax (), curve.getMax ());
		if (curve instanceof UniformCurve)
			return new UniformCurve ((UniformCurve)curve);
		if (curve instanceof StdNormCurve) {
			StdNormCurve c = (StdNormCurve) curve;
			return new UniformCurve (c.getMin (), c.getMax ());
		}
		if (curve instanceof LogNormCurve) {
			LogNormCurve c = (LogNormCurve) curve;
			return new UniformCurve (c.getMin (), c.getMax ());
		}
		// force processing of new curve types if they ever appear in ICurve definition.
		throw new RuntimeException ("No conversion exists for type " + curve.getClass ().getName ());
	}
	
	/** 
	 * Convert any curve to a standard normal distribution. 
	 * @see ICurve
	 * @param curve the curve to be process. can be any type of 'ICurve'.
	 * @return a standard normal distribution which has minimum and maximum value equal to given curve.  standard deviation can vary as a result.
	 */
	public static StdNormCurve toStdNormCurve (ICurve curve) {
		// Every value below is read in the max's unit, and results are tagged with that unit.
		final Unit units = curve.getMax ().getUnit ();

		// convert constant
		if (curve instanceof ConstantCurve)
			return new StdNormCurve (
					curve.getMax (),
					curve.getMax (),
					curve.getMax (),
					new UnitDouble (1d, units));
		
		// convert uniform
		if (curve instanceof UniformCurve) {
			UniformCurve uc = (UniformCurve) curve;
			// A uniform range has standard deviation width/sqrt(12), and its mean is the midpoint.
			// For example, min 0 and max 12 give a sigma of about 3.46 and a mean of 6.
			UnitDouble sigma = new UnitDouble ((uc.getMax ().getValue (units) - uc.getMin ().getValue (units)) / Math.sqrt (12d), units);
			return new StdNormCurve (uc.getMin (), uc.getMax (), new UnitDouble ((uc.getMax ().getValue (units) + uc.getMin ().getValue (units)) / 2d, units), sigma);
		}
		
		// convert std normal
		if (curve instanceof StdNormCurve) {
			StdNormCurve sn = (StdNormCurve) curve;
			return new StdNormCurve (sn);
		}
		
		// convert log normal
		if (curve instanceof LogNormCurve) {
			LogNormCurve ln = (LogNormCurve) curve;
			// Mean and stdev carry over unchanged. They describe the values themselves, not their
			// logarithms.
			return new StdNormCurve (ln.getMin (), ln.getMax (), ln.getAvg (), ln.getStDev ());
		}
	
		// force processing of new types once ICurve is extended.
		throw new RuntimeException ("No conversion exists for type " + curve.getClass ().getName ());
	}
	
	/** 
	 * Convert any curve to a log-normal distribution. 
	 * @param curve any type of 'ICurve'.
	 * @return log-normal distribution with same minimum and maximum as given curve. may have different mean and standard deviation.
	 */
	public static ICurve toLogNormCurve (ICurve curve) {
		final Unit units = curve.getMax ().getUnit ();

		// convert constant
		if (curve instanceof ConstantCurve)
			return new LogNormCurve (
					curve.getMax (),
					curve.getMax (),
					curve.getMax (),
					new UnitDouble (1d, units));
		
		// convert uniform
		if (curve instanceof UniformCurve) {
			UniformCurve uc = (UniformCurve) curve;
			// These are the same uniform moments as in toStdNormCurve. A zero-width range gives
			// sigma 0, which the LogNormCurve constructor asserts against when assertions are
			// enabled.
			UnitDouble sigma = new UnitDouble ((uc.getMax ().getValue (units) - uc.getMin ().getValue (units)) / Math.sqrt (12d), units);
			return new LogNormCurve (uc.getMin (), uc.getMax (), new UnitDouble ((uc.getMax ().getValue (units) + uc.getMin ().getValue (units)) / 2d, units), sigma);
		}
		
		// convert std normal
		if (curve instanceof StdNormCurve) {
			StdNormCurve sn = (StdNormCurve) curve;
			return new LogNormCurve (sn.getMin (), sn.getMax (), sn.getAvg (), sn.getStdDev ());
		}
		
		// convert log normal
		if (curve instanceof LogNormCurve) {
			LogNormCurve ln = (LogNormCurve) curve;
			return new LogNormCurve (ln);
		}

		// force processing of new types once ICurve is extended.
		throw new RuntimeException ("No conversion exists for type " + curve.getClass ().getName ());
	}
}
