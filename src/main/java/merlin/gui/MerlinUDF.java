/*
 * Builds guiUnitDoubleField instances that register with UnitDoubleFldUpdator so they follow
 * changes to the unit system. Every constructor chains through this(...) into the one taking a
 * UnitDouble and a UnitDoubleVR. That constructor calls super and then registers the field.
 * Integer unit codes are resolved through the running application's unit system, and DoubleVR
 * limits are converted with UnitDoubleVR.from.
 */
package merlin.gui;

import merlin.MerlinApp;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * This class is identical to guiUnitDoubleField except that it registers with UnitDoubleFldUpdator by default to monitor for changes to the unit system.
 *
 */
public class MerlinUDF extends guiUnitDoubleField {

	public MerlinUDF(int unit){
		this(MerlinApp.getApp().getUnitSystem().getUnit(unit));
	}
	
	public MerlinUDF(int unit, DoubleVR limits){
		this(MerlinApp.getApp().getUnitSystem().getUnit(unit), limits);
	}

	public MerlinUDF(int unit, UnitDoubleVR limits){
		this(MerlinApp.getApp().getUnitSystem().getUnit(unit), limits);
	}

	public MerlinUDF(double val, DoubleVR limits, int unit){
		this(val, limits, MerlinApp.getApp().getUnitSystem().getUnit(unit));
	}

	public MerlinUDF(Unit<?> unit){
		this(new UnitDouble(0.0,unit));
	}
	
	public MerlinUDF(double val, Unit<?> unit){
		this(new UnitDouble(val,unit));
	}
	
	public MerlinUDF(UnitDouble ud){
		this(ud,UnitDoubleVR.unbounded());
	}
	
	public MerlinUDF(Unit<?> unit, DoubleVR limits){
		this(unit, UnitDoubleVR.from(limits, unit));
	}
	
	public MerlinUDF(Unit<?> unit, UnitDoubleVR limits){
		// The starting value 0.0 goes through limits.clampValue, so a field with limits is not
		// started at a value outside them.
		this((UnitDouble)limits.clampValue(new UnitDouble(0.0,unit)),limits);
	}
	
	public MerlinUDF(double val, DoubleVR limits, Unit<?> unit){
		this(new UnitDouble(val,unit), UnitDoubleVR.from(limits, unit));
	}
	
	public MerlinUDF(UnitDouble ud, UnitDoubleVR limits){
		super(ud,limits);
		// Registration comes after super so the updator receives a fully built field.
		UnitDoubleFldUpdator.addField(this);
	}	
}
