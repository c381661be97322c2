/*
 * Serializable bag of simulation settings held as public fields, many as unit-tagged doubles with
 * defaults. Resetting, copying and comparing all work by reflecting over the public fields, so a
 * new public field is picked up by restoreFrom and equals with no further code. Custom
 * deserialization fills in defaults for fields that older saved streams did not contain.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class SimParams implements Serializable {

	static final long serialVersionUID = 8116442157363966490L;

	// ///////////////////////////////////////////////
	// Basic simulation params
	// ///////////////////////////////////////////////

	public boolean runTimeMaxFlag = true;

	/**
	 * Default is 60*60 = 3600 seconds, one hour.
	 */
	public UnitDouble runTimeMax = new UnitDouble(60*60, SI.SECOND);

	public boolean showVis = false;

	public boolean maxEdgeLengthFlag = false;

	public UnitDouble maxEdgeLength = new UnitDouble(2.5, SI.METER);

	public double minAngle = 0.0;

	public UnitDouble dtSim = new UnitDouble(0.025, SI.SECOND);

	public UnitDouble dtVis = new UnitDouble(0.250, SI.SECOND);

	public UnitDouble dtStatus = new UnitDouble(0.500, SI.SECOND);

	 public UnitDouble dtCSV = new UnitDouble(1.000, SI.SECOND);

	 public UnitDouble dtSnapshot = new UnitDouble(120.000, SI.SECOND);

	public UnitDouble dtSteerUpdate = new UnitDouble(0.100, SI.SECOND);

	public boolean handleCollisions = true;

	public boolean reactiveSteering = true;
	
	/**
	 * Deprecated fields are still copied by restoreFrom but skipped by equals.
	 */
	@Deprecated
	public boolean inertia = true;

	public boolean useDoorQueues = false;

	  public UnitDouble specificFlowrateMax = new UnitDouble(1.32,
	  Unit.ONE.divide(SI.SECOND).divide(SI.METER));

	 public UnitDouble specificFlowSteering = new UnitDouble(1.32,
	 Unit.ONE.divide(SI.SECOND).divide(SI.METER));

	public boolean wallSlide = true;

	public boolean printPerformance = false;

	// ///////////////////////////////////////////////
	// Occupant parameters
	// ///////////////////////////////////////////////

	/** maximum density any occupant expects. */
 public UnitDouble densityMax  = new UnitDouble(1.88, SIUS.unit(3));

	// ///////////////////////////////////////////////
	// Edge parameters
	// ///////////////////////////////////////////////

	/**
	 * if a position is within this many units of the edge boundary, apply
	 * density effects
	 * */
	public UnitDouble doorBoundaryLayer = new UnitDouble(150.0, SI.MILLI(SI.METER));

	public boolean doorFlowDensityFlag = true;

	@Deprecated
	public UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(3));

	@Deprecated
	public UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(3));

	// ///////////////////////////////////////////////
	// Elevator parameters
	// ///////////////////////////////////////////////
	
	public double elevatorSizeFactor = 0.6;
	public UnitDouble elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));

	public UnitDouble maxTrimError = new UnitDouble(1.0, NonSI.INCH);

	public UnitDouble lowSpeedThreshold = new UnitDouble(0.25, SI.METER.divide(SI.SECOND));
	
	// ///////////////////////////////////////////////
	// Methods
	// ///////////////////////////////////////////////

	public void reset() {
		// A fresh instance carries every field initializer's default, so copying from it restores
		// defaults.
		restoreFrom(new SimParams());
	}

	public void restoreFrom(SimParams from) {
		// getFields returns only public fields, so the package-private serialVersionUID is never
		// touched.
		Field[] fields = getClass().getFields();
		for (Field f : fields)
			try {
				// A null field in the source leaves the current value in place rather than
				// clearing it.
				if (f.get(from) != null)
					f.set(this, f.get(from));
			} catch (IllegalAccessException e) {
				// Access failures are printed and the loop moves on to the next field.
				e.printStackTrace();
			}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof SimParams))
			return false;
		SimParams that = (SimParams) other;
		Field[] fields = getClass().getFields();
		for (Field f : fields) {
			// Deprecated fields are ignored, so two instances that differ only in, for example,
			// inertia compare equal.
			if (f.getAnnotation(Deprecated.class) == null)
				try {

					if (!theUtil.equal(f.get(this), f.get(that)))
						return false;
				} catch (IllegalAccessException e) {
					// If a field can't be read, the exception is printed and that field counts as
					// equal.
					e.printStackTrace();
				}
		}
		return true;
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Deserialization does not run field initializers, so fields missing from an older stream
		// come back null or zero until set below.
		in.defaultReadObject();
		// Each check restores a field introduced at that format version; for example, a stream
		// written before VER_0004 gets a zero steering-update interval rather than the 0.1 s
		// default.
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0004))
			dtSteerUpdate = new UnitDouble(0.0, SI.SECOND);
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0007))
			maxTrimError = new UnitDouble(1, NonSI.INCH);
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0021))
			elevatorSizeFactor = 0.6;
		if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0022))
			elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));
	}

}
