/*
 * Holds stair-specific corridor termination: a criteria that stops the corridor at a fixed climb
 * equal to step count times tread rise.
 */
package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

public class StairUtil
{
  /********************************************************************************************
   * Terminate the corridor based on the desired number of steps. The rise between each
   * step is specified by d_treadRise.
   ********************************************************************************************/
  public static class StepCountTermCrit implements CorridorUtil.ITermCriteria
  {
    static final long serialVersionUID = 1;

    public final double d_numSteps;
    public final double d_treadRise;
    public StepCountTermCrit( double numSteps, double treadRise )
    {
      d_numSteps = numSteps;
      d_treadRise = treadRise;
    }

    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof StepCountTermCrit) ) return false;
      StepCountTermCrit other = (StepCountTermCrit)obj;
      // Only the step count is compared, so criteria that differ only in rise are equal.
      return d_numSteps == other.d_numSteps;
    }

    @Override
    public Plane3d getTermPlane( Point3d start, Point3d end, Vector3d dir )
    {
      // Only start.z is used; for example, 17 steps at rise 0.2 from z 1.0 give a height of 3.4
      // and a plane with normal (0,0,1) and offset -4.4.
      double zHeight = d_numSteps * d_treadRise;
      double zLoc = -( start.z + zHeight );
      return new Plane3d( 0, 0, 1, zLoc );
    }
  }

}
