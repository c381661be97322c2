package merlin.builders;

import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/********************************************************************************************
 * A class that represents an actively editable elevation plane for the purposes of creating
 * and editing planar geometic entities. Builders should use a working plane object to map
 * geometry to z location.
 ********************************************************************************************/
public class WorkingPlane extends MerlinProps implements IEventObserver
{
  public static final Object Z_LOC = new Object();

  private UnitDouble d_zLoc = new UnitDouble( 0, SI.METER );

  public WorkingPlane( MerlinData data )
  {
    data.getEvents().addObserver(this);
  }

  public void setZLoc( UnitDouble zLoc )
  {
    if( !lock() ) return;
    d_zLoc = zLoc;
    firePropChanged( Z_LOC );
    release();
  }

  public UnitDouble getZLoc()
  {
    return d_zLoc;
  }

  @Override
  public void update(Events events)
  {
    for( EventChannel eventChannel : (Set<EventChannel>)(Set)events.getAffectedChannels(FloorComposite.class) )
    {
      if( eventChannel.hasChangedObjs( new Object[] { FloorComposite.ACTIVE_FLOOR_CHANGED } ) )
      {
        setZLoc(MerlinApp.getApp().getData().activeFloor().getWorkingZ());
        break;
      }
    }
  }
}
