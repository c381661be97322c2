/*
 * Static helpers that move geometry between mesh, face and curve objects and the non-manifold
 * Model, plus small distance, vector and 2D-outline utilities. Meshes, faces and curves enter a
 * Model through addToModel, addFaceToModel and addCurveToModel, which break them into edges,
 * polygon faces or loops of line segments. extractFaces and toGeomFace go the other way and
 * rebuild polygons from a Model's face loops. transform and toArea read a Model face by face. No
 * method keeps state between calls.
 */
package merlin.geom;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.util.theUtil;

public class GeomUtil {

	public static double dist(Tuple3d p0, Tuple3d p1) {
		double dx = p1.x - p0.x;
		double dy = p1.y - p0.y;
		double dz = p1.z - p0.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	public static double dist(Tuple3f p0, Tuple3f p1) {
		double dx = p1.x - p0.x;
		double dy = p1.y - p0.y;
		double dz = p1.z - p0.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Points count as the same when their Euclidean distance is at most tol, so a tol of 0 demands
	 * identical coordinates.
	 */
	public static boolean samePt(Tuple3d p0, Tuple3d p1, double tol) {
		return dist(p0, p1) <= tol;
	}

	public static boolean samePt(Tuple3f p0, Tuple3f p1, double tol) {
		return dist(p0, p1) <= tol;
	}

	/**
	 * Keeps drawing until at least one component is nonzero, so the result always has a direction;
	 * each component lies in [-0.5, 0.5) and the vector is not normalized.
	 */
	public static Vector2d randomVec(Random rand) {
		double x = 0, y = 0;
		while (x == 0 && y == 0) {
			x = rand.nextDouble() - 0.5;
			y = rand.nextDouble() - 0.5;
		}
		return new Vector2d(x, y);
	}

	/**
	 * Looks for a point in the outline by slicing it with lines through a point on its boundary;
	 * an empty list gives null.
	 */
	public static Point2d findPointInPoly(
			List<? extends IParametric2D> poly,
			double tol)
	{
		if (poly.isEmpty())
			return null;

		// Parameter 0.5 of the first boundary curve lies on the outline itself, so every slice
		// passes through the boundary.
		Point2d pt = poly.get(0).get(0.5);
		// The fixed seed makes the ten directions, and so the result, repeat across calls for the
		// same input.
		Random rand = new Random(0);
		int tries = 10;

		// try line slices in various directions around 'pt'. For intervals
		// of nonzero length, return the midpoint.
		for (int tryi = 0; tryi < tries; tryi++) {
			Vector2d vec = randomVec(rand);
			List<double[]> dRanges = Inter2D.trimLineToPoly(poly, pt, vec, tol);
			for (double[] dRange : dRanges) {
				if (!theUtil.eq(dRange[0], dRange[1], tol))
					return Util2D.linePoint(pt, vec,
							(dRange[0] + dRange[1]) * 0.5);
			}
		}

		// If no interval in any of the ten tries is longer than tol, the boundary point itself is
		// returned.
		return pt;
	}

	/**
	 * primtype 1 reads index pairs as edges, 2 reads index triples as triangles and 3 reads index
	 * quadruples as four-sided faces, each with a plane built from its own corners; any other
	 * primtype adds nothing and returns false.
	 */
	public static boolean addToModel(Model model, int group, Mesh mesh) {
		boolean isOk = true;

		switch (mesh.primtype) {
		case 1: {
			// The index count must be a multiple of the group size (2 here, 3 and 4 below), or the
			// last read goes past the array.
			for (int i = 0; i < mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[i++]];
				Point3d p2 = mesh.vertices[mesh.indices[i++]];
				model.addEdge(group, new LineSeg3D(p1, p2));
			}
			break;
		}

		case 2: {
			for (int i = 0; i < mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[i++]];
				Point3d p2 = mesh.vertices[mesh.indices[i++]];
				Point3d p3 = mesh.vertices[mesh.indices[i++]];

				Plane3d pl = new Plane3d(new Point3d[] { p1, p2, p3 });
				// &= does not short-circuit, so one rejected face makes the result false while the
				// remaining faces are still added.
				isOk &= model.addPolygonFace(group, pl, new Point3d[] {
						p1, p2, p3 });
			}
			break;
		}

		case 3: {
			for (int i = 0; i < mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[i++]];
				Point3d p2 = mesh.vertices[mesh.indices[i++]];
				Point3d p3 = mesh.vertices[mesh.indices[i++]];
				Point3d p4 = mesh.vertices[mesh.indices[i++]];

				Plane3d pl = new Plane3d(new Point3d[] { p1, p2, p3, p4 });
				isOk &= model.addPolygonFace(group, pl, new Point3d[] {
						p1, p2, p3, p4 });
			}
			break;
		}

		default:
			return false;
		}

		return isOk;
	}

	// thin wrapper around model.addFace()
	public static boolean addFaceToModel(
			Model model,
			int group,
			Plane3d plane,
			Collection<? extends IParametric3D> loops)
	{
		return model.addFace(group, plane, loops);
	}

	/**
	 * Triangles go in as they are, planar faces are flattened to a polygon at tolerance 0.1 and
	 * sent as boundary segments, and any other face is triangulated at 0.1 and added triangle by
	 * triangle.
	 */
	public static boolean addFaceToModel(
			IFace face, Model model, int group)
	{
		if (face instanceof Triangle) {
			Triangle tri = (Triangle) face;
			return model.addPolygonFace(group, tri.getPlane(), new Point3d[] {
					tri.p1, tri.p2, tri.p3 });
		}
		else if (face instanceof IPlanarFace) {
			IPolygon poly = ((IPlanarFace) face).toPoly(0.1);
			Plane3d plane = poly.getPlane();
			Point3d[][] loops = PolyUtil.getLoops(poly, false);
			List<LineSeg3D> loopSegs = new ArrayList<>();
			for (Point3d[] loop : loops) {
				for (int i = 0; i < loop.length; i++) {
					Point3d p0 = loop[i];
					// The modulo closes each loop by joining the last point back to the first;
					// equal consecutive points would make zero-length segments, so they are
					// skipped.
					Point3d p1 = loop[(i + 1) % loop.length];
					if (!p0.equals(p1))
						loopSegs.add(new LineSeg3D(p0, p1));
				}
			}
			return model.addFace(group, plane, loopSegs);
		}
		else {
			boolean isOk = true;
			Mesh mesh = face.triangulate(0.1);
			for (int i = 0; i < mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[i++]];
				Point3d p2 = mesh.vertices[mesh.indices[i++]];
				Point3d p3 = mesh.vertices[mesh.indices[i++]];
				isOk &= model.addPolygonFace(group, new Plane3d(new Point3d[] { p1, p2, p3 }),
						new Point3d[] { p1, p2, p3 });
			}
			return isOk;
		}
	}

	/**
	 * A line segment becomes one edge; any other curve is sampled at tolerance 0.1 into a line
	 * mesh whose index pairs each become an edge.
	 */
	public static void addCurveToModel(
			ICurve curve, Model model, int group)
	{
		if (curve instanceof LineSeg) {
			LineSeg ls = (LineSeg) curve;
			model.addEdge(group, new LineSeg3D(ls.p1, ls.p2));
		}
		else {
			Mesh mesh = curve.getSegments(0.1);
			for (int i = 0; i < mesh.indices.length;) {
				Point3d p1 = mesh.vertices[mesh.indices[i++]];
				Point3d p2 = mesh.vertices[mesh.indices[i++]];
				model.addEdge(group, new LineSeg3D(p1, p2));
			}
		}
	}

	/**
	 * A null filterGroup takes every face; faces that toGeomFace cannot rebuild are left out, so
	 * the list can be shorter than the model's face list.
	 */
	public static List<IFace> extractFaces(
			Model model, Integer filterGroup)
	{
		List<IFace> faces = new ArrayList<>();
		for (Face f : model.getFaces()) {
			if ((filterGroup == null) || f.partOfGroup(filterGroup)) {
				IFace theFace = toGeomFace(f);
				if (theFace != null)
					faces.add(theFace);
			}
		}

		return faces;
	}

	/**
	 * Each loop's vertices are the start vertices v1 of its edge uses in order. Loops with fewer
	 * than three edges are dropped, and null is returned when none remain; a face with a 4-edge
	 * loop and a 2-edge loop yields a polygon from the first loop alone.
	 */
	public static IFace toGeomFace(Face face) {
		List<Point3d[]> loops = new ArrayList<>(face.edgeLoops.size());
		for (FaceLoop loop : face.edgeLoops) {
			if (loop.edges.size() < 3)
				continue;

			Point3d[] loopPts = new Point3d[loop.edges.size()];
			for (int i = 0; i < loop.edges.size(); i++)
				loopPts[i] = loop.edges.get(i).v1().loc;
			loops.add(loopPts);
		}

		if (loops.isEmpty())
			return null;
		else {
			IFace res = PolyUtil.newPoly(
					loops.toArray(new Point3d[loops.size()][]));
			return res;
		}
	}

	public static ICurve toGeomCurve(EdgeUse use) {
		return toGeomCurve(use.curve());
	}

	/**
	 * A linear curve is rebuilt as a LineSeg between its points at parameters 0 and 1.
	 */
	public static ICurve toGeomCurve(IParametric3D param) {
		if (param.isLinear()) {
			return new LineSeg(param.get(0.0), param.get(1.0));
		}
		else {
			assert false;
			return null;
		}
	}

	/**
	 * The transform and the orientation flips are applied to model.clone(), not to the argument,
	 * and that clone is returned.
	 */
	public static Model transform(Model model, Matrix4d xform) {
		model = (Model) model.clone();
		model.transform(xform);

		// keep face normals pointing up (z >= 0) after the transform
		for (Face face : model.getFaces()) {
			if (face.plane.getNormal().z < 0)
				face.flipOrient();
		}

		return model;
	}

	/**
	 * A polygon comes back as a one-element list; any other face is split into triangles within
	 * errTol.
	 */
	public static List<? extends IPolygon> toPolys(IFace face,
			double errTol)
	{
		if (face instanceof IPolygon) {
			IPolygon poly = (IPolygon) face;
			return Arrays.asList(poly);
		}
		else
			return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(
					errTol, face);
	}

	public static Area toArea(Face face) {
		return toArea(face, face.plane);
	}

	/**
	 * Each face loop's edge curves are projected into the plane's local 2D frame and appended as
	 * one subpath; under the even-odd rule a loop nested inside another becomes a hole. A plane
	 * other than face.plane projects the face onto that plane.
	 */
	public static Area toArea(Face face, Plane3d plane) {
		Matrix4d worldToLocal = Util.getWorldToLocalXform(plane);
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (FaceLoop loop : face.edgeLoops) {
			List<IParametric2D> shapes = new ArrayList<>();
			for (EdgeUse eu : loop.edges)
				shapes.add(eu.curve().projectToPlane(plane, worldToLocal));
			ShapeUtil.appendAsSubPath(path, shapes);
		}
		return new Area(path);
	}

	/**
	 * A zero-length vector stays zero rather than being divided by a zero length.
	 */
	public static Vector3d to3d(Vector2d vec2, boolean normalize) {
		Vector3d vec3 = new Vector3d(vec2.x, vec2.y, 0);
		if (normalize) {
			double lenSq = vec3.lengthSquared();
			if (lenSq > 0)
				vec3.scale(1 / Math.sqrt(lenSq));
		}
		return vec3;
	}

	/**
	 * z is dropped before normalizing, so (3, 4, 12) becomes (0.6, 0.8), scaled by its 2D length
	 * rather than its 3D length.
	 */
	public static Vector2d to2d(Vector3d vec3, boolean normalize) {
		Vector2d vec2 = new Vector2d(vec3.x, vec3.y);
		if (normalize) {
			double lenSq = vec2.lengthSquared();
			if (lenSq > 0)
				vec2.scale(1 / Math.sqrt(lenSq));
		}
		return vec2;
	}
}
