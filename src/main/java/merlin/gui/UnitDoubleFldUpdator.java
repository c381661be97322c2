package merlin.gui;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.WeakHashSet;

/**
 * An observer that updates all registered {@link guiUnitDoubleField}s (using weak references) when the
 * unit system changes.
 */
public class UnitDoubleFldUpdator implements IEventObserver {
  private final static WeakHashSet<guiUnitDoubleField> s_fields = new WeakHashSet<guiUnitDoubleField>();
  private final static UnitDoubleFldUpdator s_instance = new UnitDoubleFldUpdator();

  /**
   * Adds the given field and updates it as necessary when the unit system changes.
   */
  public static void addField( guiUnitDoubleField fld ) {
    s_fields.add( fld );
    update( fld );
  }

  /**
   * Stops updating the given field.
   */
  public static void removeField( guiUnitDoubleField fld ) {
    s_fields.remove( fld );
  }

  /**
   * Constructs an instance and registers to be notified of any data events.
   */
  public UnitDoubleFldUpdator() {
    MerlinApp.getApp().getData().getEvents().addObserver( this );
  }

  /**
   * Updates all fields when unit system changes.
   */
  public void update( Events events ) {
    for (EventChannel channel : (Set<EventChannel>) (Set) events.getAffectedChannels( MerlinData.class )) {
      if (channel.hasChangedObjs( MerlinData.UNITSYSTEM_CHANGED )) {
        for( guiUnitDoubleField fld : s_fields ) update( fld );
        return;
      }
    }
  }

  /**
   * Updates the given field's display unit to the correct type based on the current unit system.
   */
  public static void update( guiUnitDoubleField fld ) {
    Unit displayUnit = fld.getDisplayUnit();
    int unitType = UnitSystem.getType( displayUnit );

    if (unitType == -1) {
      System.err.println( "Couldn't find unit type for " + displayUnit );
      return;
    }

    UnitSystem unitSys = MerlinApp.getApp().getUnitSystem();
    fld.setDisplayUnit( unitSys.getUnit( unitType ) );
  }
}
