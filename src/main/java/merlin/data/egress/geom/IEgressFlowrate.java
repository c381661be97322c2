/*
 * Flow-rate settings for connectors, in two kinds. Limited caps flow at a given value, and
 * UNLIMITED caps it at positive infinity. FromDensity has no data and is used through the shared
 * FROM_DENSITY instance. Both kinds are serializable and compare by value, so a setting restored
 * from a stream matches the constants.
 */
package merlin.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public interface IEgressFlowrate
{
	public static final Limited UNLIMITED = new Limited(SIUS.newud(Double.POSITIVE_INFINITY, 13));
	
	public static final FromDensity FROM_DENSITY = new FromDensity();
	
	public static class Limited implements IEgressFlowrate, Serializable
	{
		private static final long serialVersionUID = 1L;

		public final UnitDouble maxVal;
		
		public Limited(UnitDouble maxVal)
		{
			this.maxVal = maxVal;
		}
		
		public int hashCode()
		{
			// The fixed constant is XORed in so a Limited hash differs from the hash of its bare
			// value.
			return 0x0F3243FA ^ maxVal.hashCode();
		}
		
		public boolean equals(Object other)
		{
			// Any two Limited with equal maxVal are equal; a deserialized copy of UNLIMITED is a
			// new object, so identity checks against it fail, but equals holds.
			return other == this || other instanceof Limited && ((Limited)other).maxVal.equals(maxVal);
		}
		
		@Override
		public String toString()
		{
			return Global.format(maxVal);
		}
	}
	
	public static class FromDensity implements IEgressFlowrate, Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Deserialization swaps each copy for the shared FROM_DENSITY, so a restored value is the
		 * same object as the constant.
		 */
		private Object readResolve() throws ObjectStreamException
		{
			return FROM_DENSITY;
		}

		@Override
		public int hashCode()
		{
			return 0x23234FF3;
		}
		
		public boolean equals(Object other)
		{
			// Type alone decides equality, since FromDensity carries no state.
			return other == this || other instanceof FromDensity;
		}
		
		@Override
		public String toString()
		{
			return "From Density";
		}
	}
}
