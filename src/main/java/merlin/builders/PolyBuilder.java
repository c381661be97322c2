package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;
import merlin.geom.Geometry;

import thunderheadeng.util.IResponder;

public class PolyBuilder extends PlanarGeomBuilder
{
  public static final Object POINT_ADDED = "PolyBuilder.POINT_ADDED";
  public static final Object POINT_REMOVED = "PolyBuilder.POINT_REMOVED";

  private final Stack<Point2d> d_points = new Stack<Point2d>();
  private int d_numTestPoints = 0;//trailing points that are only previews and not yet committed
  private boolean d_isComplete = true;

  public PolyBuilder( MerlinData data, IResponder<String> displayRepainter, WorkingPlane workingPlane )
  {
    super(data, displayRepainter, workingPlane);
    reset();//starts an empty, incomplete polygon
  }

  @Override
  protected void reset()
  {
    d_points.clear();
    d_isComplete = false;
    d_numTestPoints = 0;
    firePropChanged( POINT_REMOVED );//to give painters a chance to update
  }

  @Override
  public boolean isReadyToBegin()
  {
    //ready only while no points have been committed yet
    return d_points.size() - d_numTestPoints == 0;
  }

  public boolean addTestPoint( Point2d point )
  {
    d_points.push( point );
    d_numTestPoints++;
    firePropChanged( POINT_ADDED );
    return true;
  }

  public boolean addPoint( Point2d point )
  {
    pause();
    cancelTestPoints();
    addTestPoint( point );
    commitTestPoints();//will fire the "point added" event
    resume();

    return false;
  }

  public void cancelTestPoint()
  {
    if( d_isComplete || d_numTestPoints <= 0 ) return;
    d_points.pop();
    d_numTestPoints--;
    firePropChanged( POINT_REMOVED );
  }

  public void cancelTestPoints()
  {
    pause();
    int numTestPoints = d_numTestPoints;
    for( int i = 0; i < numTestPoints; i++ )
      cancelTestPoint();
    resume();
  }

  public void commitTestPoints()
  {
    d_numTestPoints = 0;
    //we fire a "point added" because we were using test points to emulate the live
    //polygon display
    firePropChanged( POINT_ADDED );
  }

  /********************************************************************************************
   * Will add the geom to the building model using the specified parent. Also clears all points.
   ********************************************************************************************/
  public void closePoly( Component parent )
  {
    if( !canClosePoly() ) return;

    pause();
    cancelTestPoints();
    d_isComplete = true;
    addGeom( parent );
    firePropChanged( COMPLETED );//right after the geom is added
    resume();//will refresh
    reset();
  }

  public List<Point2d> getPoints()
  {
    return Collections.unmodifiableList(d_points);
  }

  public boolean isComplete()
  {
    return d_isComplete;
  }

  public boolean canClosePoly()
  {
    return !d_isComplete && d_points.size() - d_numTestPoints >= 3;
  }

  public boolean canCancelPoly()
  {
    return !d_isComplete && d_points.size() - d_numTestPoints > 0;
  }

  @Override
  public Shape getShape()
  {
    Path2D.Double path = Geometry.pointsToPath( getPoints() );
    if( d_isComplete ) path.closePath();
    return path;
  }
}
