/*
 * Defines the English US unit system, mapping each unit-type constant to a foot-, inch-, second-
 * or degree-based unit. The constructor registers each unit with the base UnitSystem. The static
 * helpers read from one shared instance, so callers can get a unit or build a UnitDouble from a
 * type id alone.
 */
package merlin.unitsystem;

import merlin.Intl;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/**
 * Standard English US units
 */
public class EnglishUS extends UnitSystem {
    /**
     * Created when the class loads. The constructor is still public, so other instances can be
     * made beside this one.
     */
    private static final EnglishUS s_fdsSystem = new EnglishUS();

    public EnglishUS() {
        super(Intl.intl("EN"));
        addUnit(LENGTH, NonSI.FOOT, true);
        // Short lengths use inches here, where the metric system uses centimetres. This is the
        // only registration passed false.
        addUnit(SHORT_LENGTH, NonSI.INCH, false);
        addUnit(TIME, SI.SECOND, true);
        addUnit(AREA, NonSI.FOOT.pow(2), true);
        // Person counts use the dimensionless unit relabelled with the localized "pers" symbol, so
        // this density reads as square feet per person.
        addUnit(OCC_DENSITY, NonSI.FOOT.pow(2).divide(Unit.ONE.alternate(Intl.intl("pers"))), true);
        addUnit(INV_OCC_DENSITY, Unit.ONE.alternate(Intl.intl("pers")).divide(NonSI.FOOT.pow(2)), true);
        addUnit(VELOCITY, NonSI.FOOT.divide(SI.SECOND), true);
        addUnit(ANGLE, NonSI.DEGREE_ANGLE, true);
        addUnit(ACCEL, NonSI.FOOT.divide(SI.SECOND.pow(2)), true);
        addUnit(PERSONS, Unit.ONE.alternate(Intl.intl("pers")), true);
        addUnit(PERCENT, NonSI.PERCENT, true);
        addUnit(NONE, Unit.ONE, true);
        addUnit(SPECIFIC_FLOWRATE, Unit.ONE.alternate(Intl.intl("pers")).divide(SI.SECOND).divide(NonSI.FOOT), true);
        addUnit(FLOWRATE, Unit.ONE.alternate(Intl.intl("pers")).divide(SI.SECOND), true);
        addUnit(ANGLE_SPEED, NonSI.DEGREE_ANGLE.divide(SI.SECOND), true);
        addUnit(ZOOM_SPEED, NonSI.PERCENT.divide(SI.SECOND), true);
    }


    public static EnglishUS getInstance() {
        return s_fdsSystem;
    }

    public static Unit unit(int type) {
        return getInstance().getUnit(type);
    }

    /**
     * Example: newud(3.0, LENGTH) gives 3 feet.
     */
    public static UnitDouble newud(double value, int type) {
        return new UnitDouble(value, unit(type));
    }
}
