/*
 * Defines the metric (SI) unit system, mapping each unit-type constant to a metre-, centimetre-,
 * second- or degree-based unit. It registers the same type constants as the English system, so
 * either can answer for any id. It also serves as the fallback that MerlinUnitType uses when no
 * application is running.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

public class SIUS extends UnitSystem {
    /**
     * Shared instance created at class load, read by unit and newud.
     */
    private static final SIUS s_fdsSystem = new SIUS();

    public SIUS() {
        super(Intl.intl("SI"));
        addUnit(LENGTH, SI.METER, true);
        // Short lengths use centimetres rather than metres. This is the only registration passed
        // false.
        addUnit(SHORT_LENGTH, SI.CENTI(SI.METER), false);
        addUnit(TIME, SI.SECOND, true);
        addUnit(AREA, SI.METER.pow(2), true);
        addUnit(OCC_DENSITY, SI.METER.pow(2).divide(Unit.ONE.alternate(Intl.intl("pers"))), true);
        addUnit(INV_OCC_DENSITY, Unit.ONE.alternate(Intl.intl("pers")).divide(SI.METER.pow(2)), true);
        addUnit(VELOCITY, SI.METER.divide(SI.SECOND), true);
        // Angles stay in degrees even in the SI system.
        addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
        addUnit(ACCEL, SI.METER.divide(SI.SECOND.pow(2)), true);
        addUnit(PERSONS, Unit.ONE.alternate(Intl.intl("pers")), true);
        addUnit(PERCENT, NonSI.PERCENT, true);
        addUnit(NONE, Unit.ONE, true);
        // Flow per unit width: persons per second per metre.
        addUnit(SPECIFIC_FLOWRATE, Unit.ONE.alternate(Intl.intl("pers")).divide(SI.SECOND).divide(SI.METER), true);
        addUnit(FLOWRATE, Unit.ONE.alternate(Intl.intl("pers")).divide(SI.SECOND), true);
        addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
        addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
    }


    public static SIUS getInstance() {
        return s_fdsSystem;
    }

    public static Unit unit(int type) {
        return getInstance().getUnit(type);
    }

    /**
     * Example: newud(2.5, VELOCITY) gives 2.5 m/s.
     */
    public static UnitDouble newud(double value, int type) {
        return new UnitDouble(value, unit(type));
    }
}
