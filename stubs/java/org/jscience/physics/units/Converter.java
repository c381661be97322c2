/* Stand-in for JScience 3's org.jscience.physics.units (not available): the conversion between two compatible
   units, y = x * scale (all the units merlin uses are linear). */
package org.jscience.physics.units;

public final class Converter {
    private final double d_scale;

    Converter(double scale) {
        d_scale = scale;
    }

    public double convert(double x) {
        return x * d_scale;
    }
}
