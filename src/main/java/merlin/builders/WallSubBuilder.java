package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import merlin.data.MerlinData;

import thunderheadeng.util.IResponder;

/************************************************************************************************
 * Builds a rectangular wall outline along the points p1 and p2, offset by the wall width
 * according to the current alignment.
 ************************************************************************************************/
public class WallSubBuilder extends ATwoPointBuilder
{
  public static final Object ALIGN = "WallSubBuilder.ALIGN";
  public static final Object WIDTH = "WallSubBuilder.WIDTH";

  public static final int WALL_ALIGN_LEFT = 0;
  public static final int WALL_ALIGN_CENTER = 1;
  public static final int WALL_ALIGN_RIGHT = 2;

  //output of the builder
  private int d_wallAlign = WALL_ALIGN_RIGHT;
  private double d_wallWidth = 0.1524;


  public WallSubBuilder(MerlinData data, IResponder<String> displayRepainter, WorkingPlane workingPlane)
  {
    super(data, displayRepainter, workingPlane);
    setBooleanOp( 1 );
  }

  public String getShapeName()
  {
    return null;
  }

  public void setAlignment( int alignment )
  {
    if( !lock() ) return;
    d_wallAlign = alignment;
    firePropChanged( ALIGN );
    release();
  }

  public int getAlignment( int n )
  {
    return d_wallAlign;
  }

  public void setWidth( double width )
  {
    if( !lock() ) return;
    d_wallWidth = width;
    firePropChanged( WIDTH );
    release();
  }

  public double getWidth()
  {
    return d_wallWidth;
  }

  @Override
  public Shape getShape()
  {
    switch( d_wallAlign )
    {
      case WALL_ALIGN_LEFT: return getLeftAlignedWall();
      case WALL_ALIGN_CENTER: return getCenterAlignedWall();
      case WALL_ALIGN_RIGHT: return getRightAlignedWall();
    }
    assert( false );
    return null;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Helper Functions
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  /********************************************************************************************
   * Vector perp to the p1 to p2 r(t) = (x1, y1) + t(x2 - x1, y2 - y1)
   * where x1, y1 are the coords, and the sub scripts 1 and 2 correspond to p1 and p2. Now
   * a vector perpendicular to r'(t) = <y2 - y1, x1 - x2>
   ********************************************************************************************/
  private static Vector2d offsetVec( Point2d p1, Point2d p2, double width )
  {
    //both vector perpendicular to p1 to p2 (i.e a normal rotated 90 deg from the direction)
    double dx = p2.x - p1.x;
    double dy = p2.y - p1.y;
    Vector2d p1ToP2 = new Vector2d( dy, -dx );

    //simple normalize, then scale by desired width
    p1ToP2.normalize();
    p1ToP2.scale( width );

    return p1ToP2;
  }

  private Shape getLeftAlignedWall()
  {
    Point2d p1 = getP1(), p2 = getP2();
    if( p1 == null || p2 == null ) return new Path2D.Double();

    Vector2d offsetP2toP1 = offsetVec( p2, p1, d_wallWidth );
    Point2d p3 = new Point2d( p2.x + offsetP2toP1.x, p2.y + offsetP2toP1.y );
    Point2d p4 = new Point2d( p1.x + offsetP2toP1.x, p1.y + offsetP2toP1.y );
    return createRect( p1, p2, p3, p4 );
  }

  private Shape getRightAlignedWall()
  {
    Point2d p1 = getP1(), p2 = getP2();
    if( p1 == null || p2 == null ) return new Path2D.Double();

    Vector2d offsetP1toP2 = offsetVec( p1, p2, d_wallWidth );
    Point2d p3 = new Point2d( p2.x + offsetP1toP2.x, p2.y + offsetP1toP2.y );
    Point2d p4 = new Point2d( p1.x + offsetP1toP2.x, p1.y + offsetP1toP2.y );
    return createRect( p4, p3, p2, p1 );
  }

  private Shape getCenterAlignedWall()
  {
    Point2d p1 = getP1(), p2 = getP2();
    if( p1 == null || p2 == null ) return new Path2D.Double();

    Vector2d offsetP2toP1 = offsetVec( p2, p1, d_wallWidth * 0.5 );
    //negate offset for right
    Vector2d offsetP1toP2 = new Vector2d( -offsetP2toP1.x, -offsetP2toP1.y );

    //generate 4 points for rect, want to go from p1 with right offset
    //to p2 with right offset to p2 with left offset to p1 with left offset
    Point2d p1Right = new Point2d( p1.x + offsetP1toP2.x, p1.y + offsetP1toP2.y );
    Point2d p2Right = new Point2d( p2.x + offsetP1toP2.x, p2.y + offsetP1toP2.y );
    Point2d p2Left = new Point2d( p2.x + offsetP2toP1.x, p2.y + offsetP2toP1.y );
    Point2d p1Left = new Point2d( p1.x + offsetP2toP1.x, p1.y + offsetP2toP1.y );

    return createRect( p1Right, p2Right, p2Left, p1Left );
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // Helper Functions
  ////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static Shape createRect( Point2d p1, Point2d p2, Point2d p3, Point2d p4 )
  {
    Path2D.Double path = new Path2D.Double();
    path.moveTo( p1.x, p1.y );
    path.lineTo( p2.x, p2.y );
    path.lineTo( p3.x, p3.y );
    path.lineTo( p4.x, p4.y );
    path.closePath();
    return path;
  }
}
