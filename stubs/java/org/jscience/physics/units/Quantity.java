/* Stand-in for JScience 3's org.jscience.physics.units (not available): marker for the quantity type parameter of Unit. */
package org.jscience.physics.units;

public interface Quantity {
}
