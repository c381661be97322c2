package merlin.geom;

import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import merlin.data.egress.IEgressObj;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;

/**
* extensions to geom behavior -- mostly 2D stuff
*/
public class Geometry {

	/**
	 * Unit of all length measurements
	 */
	public final static Unit LENGTH_UNIT = SI.METER;

	/**
	 * Unit of all angle measurements
	 */
	public final static Unit ANGLE_UNIT = SI.RADIAN;

	/**
	 * Unit of area measurements.
	 */
	public final static Unit AREA_UNIT = SI.METER.pow(2);

	/**
	 * Unit of acceleration measurements
	 */
	public final static Unit ACCEL_UNIT = SI.METER.divide(SI.SECOND.pow(2));

	/**
	 * Unit of velocity measurements
	 */
	public final static Unit VEL_UNIT = SI.METER.divide(SI.SECOND);

	/**
	 * The default tolerance used by shortestArc
	 */
	public final static double SHORTEST_ARC_EPSILON = 0.00001;

	/**
	 * convert a list of points to a path
	 */
	public static Path2D.Double pointsToPath(Collection<Point2d> points) {
		Path2D.Double path = new Path2D.Double();
		pointsToPath(path, points);
		return path;
	}
	
	public static void pointsToPath(Path2D.Double path, Collection<Point2d> points) {
		path.reset();
		if (!points.isEmpty()) {
			Iterator<Point2d> iter = points.iterator();
			Point2d pt0 = iter.next();
			path.moveTo(pt0.x, pt0.y);
			while (iter.hasNext()) {
				Point2d pt = iter.next();
				path.lineTo(pt.x, pt.y);
			}
		}
	}
	
	public static void transform(IMerlinGeomSrc object, Matrix4d mat) {
		IGeom.XformOp op = (object instanceof IEgressObj)?
				IGeom.XformOp.EXPLODED : IGeom.XformOp.RETAINED;
		object.setGeom(object.getGeom().transform(mat, op));
	}

	private static int addPoint(
			Point2d pt, Map<Point2d, Integer> pointIndices,
			Mesh mesh, double roundDist)
	{
		pt = Util2D.round(pt, roundDist); // snap so nearby points share an index
		Integer index = pointIndices.get(pt);
		if (index == null) {
			index = pointIndices.size();
			mesh.addPoint(pt.x, pt.y);
			pointIndices.put(pt, index);
		}
		return index;
	}
	
	/** Returns the geometric area of a triangle from 3 2D points */
	public static double triArea(Point2d pt0, Point2d pt1, Point2d pt2) {
		return 0.5d * Math.abs(cross(pt0, pt1, pt2));
	}

	/** Returns cross product of ((pt[0] - pt[1]) and (pt[2] - pt[1])) */
	public static double cross(Point2d pt0, Point2d pt1, Point2d pt2) {
		double cross =
			pt1.x * pt0.y - pt0.x * pt1.y +
			(pt2.x * pt1.y - pt1.x * pt2.y) +
			(pt0.x * pt2.y - pt2.x * pt0.y);

		return cross;
	}

	/**
	 * Return the cross product of the input vectors. The result of
	 * (a x b)
	 *
	 * @param a
	 *            The left hand vector
	 * @param b
	 *            The right hand vector
	 * @return The vector a x b
	 */
	public static Vector3d cross(Vector3d a, Vector3d b) {
		Vector3d output = new Vector3d();
		output.cross(a, b);
		return output;
	}
	
	public static Vector3d crossN(Vector3d a, Vector3d b) {
		Vector3d output = new Vector3d();
		output.cross(a, b);
		output.normalize();
		return output;
	}
	
	private static boolean lequal(double d1, double d2, double eTol) {
		return (d1 - d2) <= eTol;
	}

	private static boolean gequal(double d1, double d2, double eTol) {
		return (d1 - d2) >= -eTol;
	}

	/**
	 * Returns a unit vector in the xy plane perpendicular to the given normal.
	 */
	public static Vector3d getPlaneVec(Vector3d normal) {
		if ((normal.x == 0) && ((normal.y == 0) || (normal.z == 0)))
			return new Vector3d(1, 0, 0);
		if ((normal.y == 0) && (normal.z == 0))
			return new Vector3d(0, 1, 0);
		assert !((normal.x == 0) && (normal.y == 0));

		double yOverX = normal.x / Math.sqrt(normal.y * normal.y + normal.x * normal.x);
		double x2 = Math.sqrt(1 - yOverX * yOverX);
		return new Vector3d(Math.copySign(x2, normal.y), -yOverX, 0);
	}
	
	public static Quat4d shortestArc(Vector3d srcVec, Vector3d tgtVec, Vector3d ortho) {
		return shortestArc(srcVec, tgtVec, ortho, SHORTEST_ARC_EPSILON);
	}

	public static Quat4d shortestArc(Vector3d srcVec, Vector3d tgtVec) {
		return shortestArc(srcVec, tgtVec, null, SHORTEST_ARC_EPSILON);
	}

	public static Quat4d shortestArc(Vector3d srcVec, Vector3d tgtVec, double eTol) {
		return shortestArc(srcVec, tgtVec, null, eTol);
	}

	public static Quat4d shortestArc(
			Vector3d srcVec, Vector3d tgtVec,
			Vector3d tgtUp, double eTol)
	{
		double dot = srcVec.dot(tgtVec);

		// If the final target lies along the negative source vector, then we
		// must rotate up or over by 180. Up or over is up to the user.
		if (lequal(dot, -1, eTol)) {
			if (tgtUp == null)
				tgtUp = getPlaneVec(srcVec);
			return new Quat4d(tgtUp.x, tgtUp.y, tgtUp.z, 0);
		}

		// If the source and the target are the same, we don't need
		// to rotate at all
		if (gequal(dot, 1, eTol))
			return new Quat4d(0, 0, 0, 1);

		Vector3d cross = new Vector3d();
		cross.cross(srcVec, tgtVec);

		double magnitude = Math.sqrt((1.0f + dot) * 2.0f);
		double invMagnitude = 1. / magnitude;

		return new Quat4d(cross.x * invMagnitude, cross.y * invMagnitude,
				cross.z * invMagnitude, .5f * magnitude);
	}

	/**
	 * Creates a plane to plane transformation matrix
	 */
	public static Matrix4d getPlaneToPlaneXform(Plane3d plane1, Plane3d plane2) {
		Vector3d normal1 = new Vector3d(plane1.x, plane1.y, plane1.z);
		Vector3d normal2 = new Vector3d(plane2.x, plane2.y, plane2.z);
		Quat4d rotQuat = Geometry.shortestArc(normal1, normal2);

		double w1 = plane1.w;
		double w2 = plane2.w;
		Vector3d translation = new Vector3d(normal2);

		translation.scale(-w2 - -w1);

		Matrix4d xform = new Matrix4d();
		xform.set(rotQuat);
		xform.m03 = translation.x;
		xform.m13 = translation.y;
		xform.m23 = translation.z;
		return xform;
	}

	/**
	 * Maps world x to plane u
	 */
	public static Matrix4d getWorldToLocalXform(Plane3d plane) {
		return Util.getWorldToLocalXform(plane);
	}

	/**
	 * Maps plane u to world x
	 */
	public static Matrix4d getLocalToWorldXform(Plane3d plane) {
		return Util.getLocalToWorldXform(plane);
	}

	public static Plane3d getPlane(Matrix4d localToWorldXform) {
		return Util.getPlane(localToWorldXform);
	}
	
	private void testPlane(Vector3d vec, double offset) {
		vec.normalize();
		testPlane(new Plane3d(vec.x, vec.y, vec.z, -offset));
	}
	
	private void testPlane(double x, double y, double z, double w) {
		testPlane(new Plane3d(x, y, z, w));
	}

	private void testPlane(Plane3d plane) {
		 System.out.println("*****normal test*******");
		 testPlane1(plane);

		System.out.println("*****random test*******");
		for (int i = 0; i < 1; i++)
		 testPlane1(randomlyTransformPlane(plane));
	}

	private void testPlane1(Plane3d plane1) {
		System.out.println("plane1: " + plane1);
		{
			Matrix4d localToWorld = Util.getLocalToWorldXform(plane1);
			Plane3d plane2 = Util.getPlane(localToWorld);
			System.out.println("plane2: " + plane2);
		}
	}

	private Plane3d randomlyTransformPlane(Plane3d plane) {
		Matrix4d xform = new Matrix4d();
		xform.setIdentity();
		for (int i = 0; i < 10; i++) {
			int xformType = (int) Math.round(Math.random() * 3);
			if (xformType == 0) {
				Matrix4d op = Util.translateMat(
						Math.random() * 50 - 25,
						Math.random() * 50 - 25,
						Math.random() * 50 - 25);
				xform.mul(op);
			}
			else if (xformType == 1) {
				Matrix4d op = Util.scaleMat(
						Math.random() * 3 - 1.5,
						Math.random() * 3 - 1.5,
						Math.random() * 3 - 1.5);
				xform.mul(op);
			}
			else {
				Matrix4d op = Util.rotMat(
						Math.random() * 2 - 1,
						Math.random() * 2 - 1,
						Math.random() * 2 - 1,
						Math.random() * 2 * Math.PI - Math.PI);
				xform.mul(op);
			}
		}
		Plane3d newPlane = plane.transformBy(xform);
		return newPlane;
			
	}
	
	private static Matrix4d
		s_scaleMat1 = Util.scaleMat(-0.34, 34.5, -24.4),
		s_scaleMat2 = Util.scaleMat(-0.34, 34.5, -.244),
		s_scaleMat3 = Util.scaleMat(-0.34, 34.5, .244),
		s_scaleMat4 = Util.scaleMat(-0.34, 34.5, 24.4);
	
	/**
	 * Returns an edge segment trimmed by the (t0, t1) parameters, clipped
	 * to the range, clamped to max length, and trimmed if too short. If
	 * not shiftIfTooLong, clamps to get a shorter segment if needed.
	 * Otherwise, tries to move which part of the edge is shortened, as in
	 * (0, 1) being too long, move t0 to 0.25 and t1 to 0.75.
	 * 
	 * @return {eSeg0, eSeg1} or null if too short after clipping / clamping.
	 * <p>Warnings: <ol>
	 * <li>Might return values outside of passed (t0, t1) if
	 * shiftIfTooLong.
	 */
	public static double[] getEdgeSegment(
			LineSeg edgeGeom, double t0,double t1,
			double clipT0, double clipT1,
			double minSegLength, boolean shiftIfTooLong)
	{
		{ // make sure t0 <= t1.
			double[] trueTs = Util.rectify(new double[] { t0, t1 });
			t0 = trueTs[0];
			t1 = trueTs[1];
		}

		double edgeLen = edgeGeom.length();
	
		{ // the segment lies entirely outside the clipping range
			if ((t1 <= clipT0) || (t0 >= clipT1))
				return null;
		}

		double minSegT = minSegLength / edgeLen;

		if (shiftIfTooLong) {
			double interestLen = clipT1 - clipT0;
			double segLenT = t1 - t0;
			if (segLenT > interestLen)
				segLenT = interestLen;
	
			if ((segLenT < 1e-6) || (segLenT < minSegT))
				return null;
	
			if (t1 > clipT1) {
				t1 = clipT1;
				t0 = t1 - segLenT;
			} else if (t0 < clipT0) {
				t0 = clipT0;
				t1 = t0 + segLenT;
			}
			double[] eSeg = { t0, t1 };
			return eSeg;
		}
		else {
			t0 = Util.clampT(t0, clipT0, clipT1);
			t1 = Util.clampT(t1, clipT0, clipT1);
			if (t0 == t1)
				return null;
	
			double segLenT = t1 - t0;
			if ((segLenT < 1e-6) || (segLenT < minSegT))
				return null;
	
			double[] eSeg = { t0, t1 };
			return eSeg;
		}
	}
}
