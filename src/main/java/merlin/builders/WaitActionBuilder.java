/*
 * Builds a Wait behavior action from one editable wait time, which defaults to 10 seconds; there
 * are no points, so reset does nothing and the builder is always valid.
 */
package merlin.builders;

import merlin.data.MerlinData;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class WaitActionBuilder extends ABehaviorActionBuilder
{
  public static final Object WAIT_TIME_CHANGED = "WaitActionBuilder.WAIT_TIME_CHANGED";

  private UnitDouble d_waitTime = new UnitDouble( 10, SI.SECOND );

  public WaitActionBuilder( MerlinData data )
  {
    super( data );
  }

  public void setWaitTime( UnitDouble waitTime )
  {
    // If the lock cannot be taken, the time is left unchanged and no event fires; release only
    // follows a successful lock.
    if( !lock() ) return;
    d_waitTime = waitTime;
    firePropChanged( WAIT_TIME_CHANGED );
    release();
  }

  public UnitDouble getWaitTime()
  {
    return d_waitTime;
  }

  @Override
  public void reset()
  {
    //no pts to reset, in fact no points at all
  }

  @Override
  public boolean isValid()
  {
    return true;
  }

  @Override
  protected IBehaviorAction create()
  {
    return new Wait( d_waitTime );
  }
}
