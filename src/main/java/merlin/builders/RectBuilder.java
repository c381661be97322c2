/*
 * Turns the two picked points of a two-point builder into an axis-aligned rectangle, and yields an
 * empty rectangle until both points exist.
 */
package merlin.builders;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.vecmath.Point2d;

import merlin.data.MerlinData;

import thunderheadeng.util.IResponder;

public class RectBuilder extends ATwoPointBuilder
{
  public RectBuilder(MerlinData data, IResponder<String> displayRepainter, WorkingPlane workingPlane)
  {
    super(data, displayRepainter, workingPlane);
  }

  @Override
  public Shape getShape()
  {
    Point2d p1 = getP1(), p2 = getP2();
    if( p1 == null || p2 == null ) return new Rectangle2D.Double();//return empty shape

    // Corners may be picked in any order: p1 (4,1) and p2 (2,3) give origin (2,1), width 2 and
    // height 2.
    double width = Math.abs( p2.x - p1.x );
    double height = Math.abs( p2.y - p1.y );
    double y1 = Math.min( p1.y, p2.y );
    double x1 = Math.min( p1.x, p2.x );

    return new Rectangle2D.Double( x1, y1, width, height );
  }
}
