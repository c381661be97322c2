/* Stand-in for JScience 3's org.jscience.physics.units (not available): a base unit, its symbol being its own dimension. */
package org.jscience.physics.units;

public class BaseUnit<Q extends Quantity> extends Unit<Q> {
    private static final long serialVersionUID = 1L;

    public BaseUnit(String symbol) {
        super(symbol);
    }
}
