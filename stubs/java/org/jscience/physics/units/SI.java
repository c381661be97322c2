/* Stand-in for JScience 3's org.jscience.physics.units (not available): the SI units merlin uses and the prefix factories. */
package org.jscience.physics.units;

public final class SI {
    public static final BaseUnit<Quantity> METER = new BaseUnit<>("m");
    public static final BaseUnit<Quantity> SECOND = new BaseUnit<>("s");
    /** As in JScience 3 an alternate of ONE, kept apart from plain numbers. */
    public static final Unit<Quantity> RADIAN = Unit.ONE.alternate("rad");

    private SI() {
    }

    public static <Q extends Quantity> Unit<Q> CENTI(Unit<Q> u) {
        return u.prefixed("c", 1e-2);
    }

    public static <Q extends Quantity> Unit<Q> MILLI(Unit<Q> u) {
        return u.prefixed("m", 1e-3);
    }
}
