/*
 * Configures a corridor builder for stairs. Its tread rise and run feed the boundary generator and
 * are copied onto each built EgressStair, and the rise also drives the step-count termination
 * criteria. By default it ends after 17 steps, with a 7 inch rise and an 11 inch run. Shifts flip
 * the sign of the rise or run, and resetShifts makes both positive.
 */
package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

public class StairBuilder extends CorridorBuilder
{
  public static final Object TRISE_CHANGED = "StairBuilder.TRISE_CHANGED";
  public static final Object TRUN_CHANGED = "StairBuilder.TRUN_CHANGED";
  /**
   * Events after which a listener would recheck validity: width, rise, run, point and termination
   * changes.
   */
  public static final Object[] VALIDITY_CHANGES = new Object[] { WIDTH_CHANGED,
                                                                 TRISE_CHANGED,
                                                                 TRUN_CHANGED,
                                                                 POINT_SET,
                                                                 TERM_CRITERIA_CHANGED };

  /**
   * Static so the constructor can use it inside the super call, before any instance field exists.
   */
  private static UnitDouble getDefaultRise()
  {
    return new UnitDouble( 7.0, NonSI.INCH );
  }

  public UnitDouble d_treadRise = getDefaultRise();
  public UnitDouble d_treadRun = new UnitDouble( 11.0, NonSI.INCH );

  public StairBuilder( MerlinData data, CorridorBuilder.Mode buildMode )
  {
    super( data,
           buildMode,
           new StairUtil.StepCountTermCrit( 17, getDefaultRise().getValue( Geometry.LENGTH_UNIT )  ) );
  }

  @Override
  protected EgressCorridor build( EgressCorridor.CorridorGeom geom,
                                  IEgressOccupiable p1Occupiable,
                                  IEgressOccupiable p2Occupiable )
  {
    EgressStair stair = new EgressStair(Intl.intl("Stair"), p1Occupiable, p2Occupiable, geom);
    stair.setTreadRise( d_treadRise );
    stair.setTreadRun( d_treadRun );
    return stair;
  }

  @Override
  protected String generateNextName( MerlinData data )
  {
    return data.stairNameGen.nextName();
  }

  @Override
  protected String getActionName()
  {
    return Intl.intl( "New Stair" );
  }

  @Override
  protected CorridorUtil.IBoundaryGen getBoundaryGen()
  {
    return new EgressStair.BoundaryGen( getTreadRise().getValue( Geometry.LENGTH_UNIT ), getTreadRun().getValue( Geometry.LENGTH_UNIT ) );
  }

  public UnitDouble getTreadRise()
  {
    return d_treadRise;
  }

  public void setTreadRise( UnitDouble treadRise )
  {
    setProperty( StairBuilder.class, "d_treadRise", treadRise, true, TRISE_CHANGED );
    // A step-count criteria stores the rise it multiplies by, so it is rebuilt with the same step
    // count and the new rise in LENGTH_UNIT; otherwise the termination height would stay at the
    // old rise. Other kinds of criteria are left untouched.
    CorridorUtil.ITermCriteria term = getTermCriteria();
    if( term instanceof StairUtil.StepCountTermCrit )
    {
      StairUtil.StepCountTermCrit stepTerm = (StairUtil.StepCountTermCrit)term;
      setTermCriteria( new StairUtil.StepCountTermCrit( stepTerm.d_numSteps, treadRise.getValue( Geometry.LENGTH_UNIT ) ) );
    }
  }

  public UnitDouble getTreadRun()
  {
    return d_treadRun;
  }

  public void setTreadRun( UnitDouble treadRun )
  {
    setProperty( StairBuilder.class, "d_treadRun", treadRun, true, TRUN_CHANGED );
  }

  @Override
  protected void resetShifts()
  {
    super.resetShifts();
    shiftRun( false );
    shiftRise( false );
  }

  /**
   * A negated rise also puts a step-count termination plane below the start, since that plane's
   * height is steps times rise.
   */
  public void shiftRise( boolean negate )
  {
    UnitDouble rise = getTreadRise().abs();
    if( negate ) rise = rise.negate();
    setTreadRise( rise );
  }

  public void shiftRun( boolean negate )
  {
    UnitDouble run = getTreadRun().abs();
    if( negate ) run = run.negate();
    setTreadRun( run );
  }
}
