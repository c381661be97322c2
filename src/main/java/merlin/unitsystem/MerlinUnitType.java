/*
 * Adapts the application's current unit system to IUnitSrc for one unit-type id. getUnit asks the
 * live application each time. update watches data events and flags the proxy as changed when the
 * unit system switches, so registered observers learn that the unit may now differ.
 */
package merlin.unitsystem;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.ObservableProxy;

/** An adapter from MerlinData to UnitType.
**/
public class MerlinUnitType implements IUnitSrc, IEventObserver {
    /**
     * The proxy holds observers on behalf of this adapter and reports this object as the source.
     */
    private final ObservableProxy d_observable = new ObservableProxy(this);
    private final int d_id;

    public MerlinUnitType(final int id) {
        d_id = id;
    }

    public void addObserver(final IObserver observer, final boolean strongRef) {
        d_observable.addObserver(observer, strongRef);
    }

    public void deleteObserver(final IObserver observer) {
        d_observable.deleteObserver(observer);
    }

    @Override
    public Unit getUnit() {
        // With no running application, the SI system answers instead, so lookups still succeed.
        return MerlinApp.getApp() != null ? MerlinApp.getApp().getUnitSystem().getUnit(d_id) : SIUS.unit(d_id);
    }

    @Override
    public void update(final Events events) {
        // Only the unit-system-changed event is acted on; all other data events are ignored.
        if (events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED)) {
            d_observable.setChanged(true);
        }
    }
}
