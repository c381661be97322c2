package merlin.data.stat;

import java.io.Serializable;
import java.util.Random;

import thunderheadeng.units.UnitDouble;

public class ConstantCurve implements ICurve, Serializable {

	static final long serialVersionUID = 1L;
	private UnitDouble d_c;


	/**
	 * 
	 * Construct a new curve that always yields the constant value.
	 * 
	 * @param val the constant value.
	 */
	public ConstantCurve (UnitDouble val) {
		assert (val != null);
		d_c = val;
	}

	public ConstantCurve (ConstantCurve curve) {
		this (curve.d_c);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode () {
		return 697154 + d_c.hashCode ();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals (Object o) {
		return (o==this) || (o instanceof ConstantCurve && d_c.equals (((ConstantCurve) o).d_c));
	}

	/* (non-Javadoc)
	 * @see merlin.data.stat.ICurve#getValue(java.util.Random)
	 */
	@Override
	public UnitDouble getValue (Random random) { return d_c; }

	/* (non-Javadoc)
	 * @see merlin.data.stat.ICurve#getMax()
	 */
	@Override
	public UnitDouble getMax () { return d_c; }
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString () { return d_c.toString (); }
}
