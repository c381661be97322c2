/* Stand-in for the vendor's thunderheadeng.units library (not available): a source of the current display unit
   of a quantity type, observable so fields can follow unit-system switches. */
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;

public interface IUnitSrc extends IObservable {
    Unit<?> getUnit();

    /** A fixed unit never changes, so by default nobody is told anything. */
    @Override
    default void addObserver(IObserver observer, boolean strongRef) {
    }

    @Override
    default void deleteObserver(IObserver observer) {
    }
}
