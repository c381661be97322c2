/*
 * Describes a uniform distribution between two unit-bearing bounds and draws values by linear
 * interpolation between them.
 */
package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class UniformCurve implements ICurve, Serializable {


	static final long serialVersionUID = 1L;
	private UnitDouble d_min;
	private UnitDouble d_max;
	
	public UniformCurve (UnitDouble min, UnitDouble max) {
		d_min = min;
		d_max = max;
	}

	/**
	 * The copy shares the source's bound objects rather than duplicating them.
	 */
	public UniformCurve (UniformCurve curve) {
		this (curve.d_min, curve.d_max);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode () {
		// Sums the bound hashes, so equal curves (equal min and max) hash equally; swapped bounds
		// also collide.
		return 944781 + d_min.hashCode () + d_max.hashCode ();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object o) {
		if (o==this) return true;
		if (! (o instanceof UniformCurve)) return false;
		UniformCurve u = (UniformCurve) o;
		return d_min.equals (u.d_min) && d_max.equals (u.d_max);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString () {
		StringBuffer result = new StringBuffer ();
		result.append ("[");
		result.append (d_min.toString ());
		result.append (", ");
		result.append (d_max.toString ());
		result.append ("]");
		return result.toString ();
	}

	public UnitDouble getMin () { return d_min; }

	@Override
	public UnitDouble getMax () { return d_max; }
	
	@Override
	public UnitDouble getValue (Random r) {
		// Computes min + (max - min) * u, with u from nextDouble in [0,1); with min 2 and max 6, u
		// 0.25 gives 3.
		return d_max.sub (d_min).scale (r.nextDouble ()).add (d_min);
	}

}
