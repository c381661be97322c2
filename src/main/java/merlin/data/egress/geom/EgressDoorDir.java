/*
 * Four compass directions plus ALL, which has no direction, each carrying a 2D vector or null.
 * Static helpers snap a vector or a segment's normal to the nearest compass value and orient a
 * segment's unit normal toward a door direction. generateDisplayGeom builds the door's arrow and
 * uses projectAlongZ to tilt it onto the floor face beneath it.
 */
package merlin.data.egress.geom;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;

public enum EgressDoorDir
{
  ALL(null), //
  NORTH(new Vector2d(0, 1)), //
  EAST(new Vector2d(1, 0)), //
  SOUTH(new Vector2d(0, -1)), //
  WEST(new Vector2d(-1, 0));

  public final Vector2d vec;

  private EgressDoorDir(Vector2d v)
  {
    vec = v;
  }

  public EgressDoorDir flip()
  {
    switch (this)
    {
      case ALL:
        return ALL;
      case NORTH:
        return SOUTH;
      case EAST:
        return WEST;
      case SOUTH:
        return NORTH;
      case WEST:
        return EAST;
      default:
        assert false;
        return ALL;
    }
  }

  public static EgressDoorDir toDir(Vector2d dir)
  {
    if (dir == null)
      return ALL;

    // The copy keeps the caller's vector unchanged. Because x is tested first, a diagonal (1,1)
    // normalizes to (0.707,0.707) and gives EAST; x of exactly -0.5 is not WEST and falls through
    // to the y test.
    dir = new Vector2d(dir);
    dir.normalize();

    if (dir.x >= 0.5)
      return EAST;
    if (dir.x < -0.5)
      return WEST;
    if (dir.y >= 0.5)
      return NORTH;

    return SOUTH; // (dir.y < -0.5)
  }

  /**
   * Returns the unit normal of the given segment that points to the same
   * side as this direction, or null for ALL.
   */
  public Vector2d adjustForDoor(LineSeg other)
  {
    return adjustForDoor(vec, other);
  }

  public static Vector2d adjustForDoor(Vector2d doorDir, LineSeg lineseg)
  {
    if (doorDir == null)
      return null;

    Vector3d d = lineseg.getTangent(0, ICurve.Orient.POSITIVE, true);

    // Z cross (dx,dy,0) is (-dy,dx,0), the segment's left-hand normal; an east-running segment
    // gives (0,1). It is negated when its dot with doorDir is negative, so the result lies on
    // doorDir's side.
    Vector3d ndown = Util3D.cross(GeomConstants.VEC3D_ZPOS, d);
    Vector2d vdown = new Vector2d(ndown.x, ndown.y);
    vdown.normalize();

    if (doorDir.dot(vdown) < 0)
      vdown.negate();

    return vdown;
  }

  public static EgressDoorDir toDir(LineSeg lineseg, boolean roomToRight)
  {
    // The orientation argument selects which of the two normals the cross product yields, and
    // toDir then snaps it to a compass value.
    Vector3d d = lineseg.getTangent(0,
        roomToRight ? ICurve.Orient.POSITIVE : ICurve.Orient.NEGATIVE, true);
    Vector3d down = Util3D.cross(GeomConstants.VEC3D_ZPOS, d);

    return toDir(new Vector2d(down.x, down.y));
  }

  public static IGeom generateDisplayGeom(IEgressObj obj,
      IMerlinDispProps props, Vector2d doorDir, Point3d[] pts,
      IEgressOccupiable occ1, IEgressOccupiable occ2, PropsBuilder builder)
  {
    int drawOptions = props.getDoorDrawOptions();
    
    // The arrow is drawn only when bit 1 of the draw options is set and a direction exists;
    // otherwise an empty geometry is returned.
    if (doorDir != null && (drawOptions & 1) != 0)
    {
      Vector3d d = new Vector3d(doorDir.x, doorDir.y, 0);
      
      Vector3d linedir = Util3D.vector(pts[pts.length-2], pts[pts.length-1]);
      Vector3d norm = Util3D.cross(d, linedir);

      // norm.z gives the side of doorDir relative to the last edge; an east edge (1,0,0) with a
      // north d gives d cross edge = (0,0,-1), so first is false, which selects occ1 and
      // pts[0..1].
      boolean first = norm.z >= 0;

      IEgressOccupiable tempoc = first ? occ2 : occ1;
      
      Point3d a,b;
      // With more than two points, the arrow sits on pts[2..3] or pts[0..1], depending on first,
      // so such arrays need at least four points.
      if (pts.length == 2)
      {
        a = pts[0];
        b = pts[1];
      }
      else
      {
        if (!first) {
          a = pts[0];
          b = pts[1];
        } else {
          a = pts[2];
          b = pts[3];
        }
      }
      
      // The arrow is at most 2 feet wide and at most half the segment; a 3 m segment gives
      // min(0.6096, 1.5) = 0.6096 m.
      double arrowWidth = Math.min(Util.feetToMeters(2), a.distance(b) * 0.5);
      Point3d mid = Util3D.getMidPoint(a, b);
      if (tempoc != null)
      {
        Face found = tempoc.getModel().findFace(mid);
        if (found != null)
        {
          // d is passed as both output and input, tilting the arrow in place onto the face under
          // the midpoint on the chosen side.
          projectAlongZ(d, found.plane, d, true);
        }
      }
      
      // The base corners are mid plus and minus half the width along a to b, and the tip is mid
      // plus d scaled by half the width.
      Vector3d perp = Util3D.vectorN(a, b);
      perp.scale(0.5 * arrowWidth);
      
      Vector3d forward = Util3D.scale(d, 0.5 * arrowWidth);
      
      Point3d p1 = Util3D.add(mid, perp);
      Point3d p2 = Util3D.add(mid, forward);
      Point3d p3 = Util3D.sub(mid, perp);

      // bump up arrow so that it doesnt intersect model
      Triangle triangle = new Triangle(p1, p2, p3).transform(Util.translateMat(0, 0, 0.003));
      // Face properties, then edge properties, are added in the same order as the triangle and the
      // closed outline in the returned group.
      builder.add(new IPrimProps.Face(Color.BLACK, null, 0));

      PolyLine poly = new PolyLine(new Point3d[] { triangle.p1, triangle.p2,
          triangle.p3, triangle.p1 });
      builder.add(new IPrimProps.Edge(Color.BLACK, 2.0,
              IPrimProps.DEF_STIPPLE, 0));

      return GeomUtil.group(triangle, poly);
    }
    return EmptyGeom.INSTANCE;
  }
  
  private static Vector3d projectAlongZ(Vector3d out, Plane3d plane, Vector3d dir, boolean flatten)
  {
    // The direction is copied unchanged when it is purely vertical or already perpendicular to the
    // plane normal; a vertical plane (z coefficient 0) yields straight up.
    if ((dir.x == 0 && dir.y == 0)
        || plane.x * dir.x + plane.y * dir.y + plane.z * dir.z == 0)
    {
      out.set(dir.x, dir.y, dir.z);
      return out;
    }

    if (plane.z == 0)
    {
      out.set(0,0,1);
      return out;
    }
    
    // Choose z so that the direction lies in the plane:
    // px*x + py*y + pz*z = 0
    double newz = (-plane.x*dir.x - plane.y*dir.y) / plane.z;
    // For example, plane (0,-0.5,1) with dir (0,1,0) gives newz 0.5, and flatten rescales
    // (0,1,0.5) to length 1 as (0,0.894,0.447). out may equal dir, because all reads of dir happen
    // before out.set.
    if (flatten)
    {
      double len = dir.length();
      
      out.set(dir.x, dir.y, newz);
      out.normalize();
      out.scale(len);
    }
    else
    {
      out.set(dir.x, dir.y, newz);
    }
    return out;
  }
}
