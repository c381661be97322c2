/* Stand-in for JScience 3's org.jscience.physics.units (not available): the non-SI units merlin uses. */
package org.jscience.physics.units;

import java.math.BigInteger;

/**
 * Holds only five units, unlike JScience's NonSI, which defines many more.
 */
public final class NonSI {
    public static final Unit<Quantity> FOOT = SI.METER.multiply(0.3048).named("ft");
    public static final Unit<Quantity> INCH = SI.METER.multiply(0.0254).named("in");
    public static final Unit<Quantity> DEGREE_ANGLE = SI.RADIAN.multiplyByPi(BigInteger.ONE, BigInteger.valueOf(180), 1).named("\u00b0");
    public static final Unit<Quantity> PERCENT = Unit.ONE.multiply(0.01).named("%");
    public static final Unit<Quantity> MINUTE = SI.SECOND.multiply(60.0).named("min");

    private NonSI() {
    }
}
