/*
 * Configures a corridor builder for ramps whose boundary is sloped either by an angle or by a
 * plain slope value. The two are kept mutually exclusive: setting one nulls the other, and
 * getBoundaryGen uses whichever is non-null, checking the angle first. Sign shifts flip the chosen
 * value while keeping its magnitude, and resetShifts returns it to positive.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

public class RampBuilder extends CorridorBuilder
{
  public static final Object SLOPE = "RampBuilder.SLOPE";

  private UnitDouble d_slopeAngle = new UnitDouble(5, NonSI.DEGREE_ANGLE);
  private Double d_slope = null;

  public RampBuilder( MerlinData data, CorridorBuilder.Mode buildMode )
  {
    super(data, buildMode, new CorridorUtil.LengthTermCrit(5));
  }

  public boolean isUsingSlopeAngle()
  {
    return d_slopeAngle != null;
  }

  public UnitDouble getSlopeAngle()
  {
    return d_slopeAngle;
  }

  public void setSlopeAngle( UnitDouble slopeAngle )
  {
    d_slope = null;
    setProperty( RampBuilder.class, "d_slopeAngle", slopeAngle, true, SLOPE );
  }

  public double getSlope()
  {
    return d_slope;
  }

  public void setSlope( double slope )
  {
    // Clearing the angle is what makes isUsingSlopeAngle and getBoundaryGen switch to the numeric
    // slope.
    d_slopeAngle = null;
    setProperty( RampBuilder.class, "d_slope", slope, true, SLOPE );
  }

  /**
   * Works on whichever representation is active; for example, an angle of 5 degrees becomes -5
   * degrees with negate true, and stays 5 degrees with negate false.
   */
  public void shiftSlope( boolean negate )
  {
    if( isUsingSlopeAngle() )
    {
      UnitDouble slope = getSlopeAngle().abs();
      if( negate ) slope = slope.negate();
      setSlopeAngle( slope );
    }
    else
    {
      double slope = Math.abs( getSlope() );
      if( negate ) slope = -slope;
      setSlope( slope );
    }
  }

  @Override
  protected void resetShifts()
  {
    super.resetShifts();
    shiftSlope( false );
  }

  @Override
  protected String generateNextName( MerlinData data )
  {
    return data.rampNameGen.nextName();
  }

  @Override
  protected String getActionName()
  {
    return Intl.intl( "New Ramp" );
  }

  @Override
  protected CorridorUtil.IBoundaryGen getBoundaryGen()
  {
    return d_slopeAngle != null ? CorridorUtil.getSlopedBoundaryGenDeg( d_slopeAngle ) :
                                  new CorridorUtil.SlopedBoundaryGen( d_slope );
  }
}
