/*
 * Finds short connecting paths, measured in the XY projection, between special boundary vertices
 * of a Model and nearby boundary edges or other such vertices. The public findConstrictionEdges
 * works in steps. It first picks candidate vertices with getConstrictionEdges. It then groups
 * faces that are joined across non-boundary edges. Next it runs either a radius-limited search or
 * an unbounded strip search. Each accepted target is walked face by face with traceToBoundary, and
 * cullLineSegs finally drops traces that cross a shorter one.
 */
package merlin.geom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.RTree;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class ModelConstrictor {
	public static List<List<Point3d>> findConstrictionEdges(Model model, IEdgeClassifier edgeClassifier,
                                                            double constrictionEdgeLength) {
		// A zero length gives no results and returns the shared immutable empty list, so callers
		// must not add to it.
		if (constrictionEdgeLength == 0) return Collections.EMPTY_LIST;
		// Each candidate vertex maps to its two key edge uses bounding the open wedge, or to an
		// empty array when any direction is allowed.
		Map<Vertex,EdgeUse[]> constrictionVertices = new LinkedIdentityHashMap();
		for (Vertex vert : model.getVerts()) {
			// A null result means the vertex is not a candidate at all.
			EdgeUse[] constrictionEdges = getConstrictionEdges(vert, edgeClassifier);
			if (constrictionEdges != null)
				constrictionVertices.put(vert, constrictionEdges);
		}
		if (constrictionVertices.isEmpty()) return Collections.EMPTY_LIST;
		// Faces reachable from one another across non-boundary edges share one group; areConnected
		// uses these groups to reject targets on unrelated parts of the model.
		Map<Face,Set<Face>> adjacency = constructAdjacencyMap(model, edgeClassifier);
		// A length longer than the bounding-box diagonal cannot exclude anything, so the unbounded
		// search is used. For example, a box from (0,0,0) to (3,4,0) has an extent of 5, and a
		// length of 6 picks findMaxConstrictionEdges.
		List<List<Point3d>> constrictionEdges =
			constrictionEdgeLength > getExtents(model.getBoundingBox()) ?
			findMaxConstrictionEdges(model, adjacency, constrictionVertices, edgeClassifier) :
			findConstrictionEdges(model, adjacency, constrictionVertices, constrictionEdgeLength, edgeClassifier);
		return cullLineSegs(constrictionEdges);
	}

	/**
	 * 3D diagonal length of the box.
	 */
	private static double getExtents(AABox bounds) {
		return bounds.getMin().distance(bounds.getMax());
	}

	private static List<List<Point3d>> findConstrictionEdges(Model model, Map<Face,Set<Face>> adjacency,
		Map<Vertex,EdgeUse[]> constrictionVertices, double constrictionEdgeLength, IEdgeClassifier edgeClassifier) {
		// Squared length, compared against squared XY distances so no square root is needed.
		final double csl2 = constrictionEdgeLength * constrictionEdgeLength;
		// The Z half-height of the search box is widened so that sloped faces within the XY radius
		// still fall inside it.
		final double zSearchDist = calcMaxZSearchDist(model.getFaces(), constrictionEdgeLength);
		Set<Trace> tracesFound = new HashSet();
		List<List<Point3d>> results = new ArrayList();
		for (Vertex vert : constrictionVertices.keySet()) {
			// The box is a square of side 2×length around the vertex in XY, with ±zSearchDist in
			// Z.
			AABox rangeBounds = new AABox(
				vert.loc.x - constrictionEdgeLength, vert.loc.y - constrictionEdgeLength, vert.loc.z - zSearchDist,
				vert.loc.x + constrictionEdgeLength, vert.loc.y + constrictionEdgeLength, vert.loc.z + zSearchDist);
			List<Edge> edges = model.findEdges(rangeBounds);
			List<Vertex> verts = model.findVerts(rangeBounds);
			if (edges.isEmpty() && verts.isEmpty()) continue;
			EdgeUse[] keyDirs = constrictionVertices.get(vert);
			// An empty key array means any direction is allowed. Both tangents below point away
			// from the vertex, so if they are equal the two key edges leave in the same XY
			// direction, no wedge exists, and any angle is accepted.
			boolean anyAngle = keyDirs.length == 0;
			if (!anyAngle) {
				Vector2d tan1 = getXYTangent(keyDirs[0], 0.0);
				Vector2d tan2 = getXYTangent(keyDirs[1], 1.0);
				anyAngle = tan1.epsilonEquals(tan2, 1E-9);
			}
			Point2d vert2 = to2d(vert.loc);
			for (Edge edge : edges) {
				// Only boundary edges are targets, and never the vertex's own two key edges.
				if (!edgeClassifier.isBoundary(edge)) continue;
				if (keyDirs.length > 0 && (edge == keyDirs[0].edge || edge == keyDirs[1].edge)) continue;
				if (!areConnected(edge, vert, adjacency)) continue;
				// Edges whose ends coincide in XY have no usable XY direction to project onto.
				if (theUtil.eq(edge.v1.loc.x, edge.v2.loc.x, 1E-9) && theUtil.eq(edge.v1.loc.y, edge.v2.loc.y, 1E-9))
					continue;
				Point3d edgePos1 = edge.curve.get(0);
				Vector3d edgeDir = Util3D.vector(edge.v1.loc, edge.v2.loc);
				// u is the parameter of the XY foot of the vertex on the edge line. A foot outside
				// the edge span, beyond the tolerance, gives NaN and is skipped.
				double u = Inter2D.nearestTOnLine(to2d(edgePos1), new Vector2d(edgeDir.x, edgeDir.y), vert2);
				u = Util.clampTIfValid(u, 0, 1, 1E-9);
				if (Double.isNaN(u)) continue;
				Point3d edgePos = Util3D.linePoint(edgePos1, edgeDir, u);
				// The XY distance from the vertex to the foot must be within the length, with a
				// 1E-6 tolerance.
				if (!theUtil.le(length2dsq(Arrays.asList(vert.loc, edgePos)), csl2, 1E-6)) continue;
				// The foot must lie inside the open wedge between the two key edges.
				if (!anyAngle && !isBetween(vert, keyDirs[0], keyDirs[1], edgePos))
					continue;
				// Trace equality ignores direction, so a pair reached from both ends is traced
				// only once.
				if (tracesFound.add(new Trace(vert.loc, edgePos))) {
					// Passing the target edge as ignore makes the trace stop as soon as it crosses
					// that edge.
					List<Point3d> trace = traceToBoundary(model, vert, edge, edgePos, edgeClassifier);
					if (!trace.isEmpty())
						results.add(trace);
				}
			}
			// Vertex-to-vertex targets are limited to other candidate vertices.
			for (Vertex vert2i : verts) {
				if (vert2i == vert || !constrictionVertices.containsKey(vert2i)) continue;
				if (!areConnected(vert, vert2i, adjacency)) continue;
				if (!theUtil.le(length2dsq(Arrays.asList(vert.loc, vert2i.loc)), csl2, 1E-6)) continue;
				if (!anyAngle && !isBetween(vert, keyDirs[0], keyDirs[1], vert2i.loc))
					continue;
				if (tracesFound.add(new Trace(vert.loc, vert2i.loc))) {
					// With no edge to ignore, the trace ends when a crossing point equals the
					// destination.
					List<Point3d> trace = traceToBoundary(model, vert, null, vert2i.loc, edgeClassifier);
					if (!trace.isEmpty())
						results.add(trace);
				}
			}
		}
		return results;
	}

	/**
	 * For a sloped face, d is the Z rise over a horizontal run of constrictionEdgeLength. For
	 * example, a normal of (0.6, 0, 0.8) gives d = 0.75×length. Vertical faces use the Z span of
	 * their vertical neighbourhood instead. The result is the maximum over all faces.
	 */
	private static double calcMaxZSearchDist(Collection<Face> faces, double constrictionEdgeLength) {
		double max = 0;
		for (Face face : faces) {
			Vector3d norm = face.plane.getNormal();
			double d;
			if (theUtil.eq0(norm.z, 1E-9)) {
				d = calcVerticalZSearchDist(face);
			} else {
				d = constrictionEdgeLength * Math.sqrt(norm.x * norm.x + norm.y * norm.y) / norm.z;
			}
			if (d > max) max = d;
		}
		return max;
	}

	/**
	 * Flood-fills across edges through faces whose plane has zero z component and returns their
	 * total Z span. Non-vertical neighbours are marked visited but are not expanded.
	 */
	private static double calcVerticalZSearchDist(Face face) {
		Deque<Face> search = new ArrayDeque();
		Set<Face> visited = new IdentityHashSet();
		search.push(face);
		visited.add(face);
		double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
		while (!search.isEmpty()) {
			Face curFace = search.pop();
			AABox bounds = curFace.getBounds();
			if (bounds.getMinZ() < minZ) minZ = bounds.getMinZ();
			if (bounds.getMaxZ() > maxZ) maxZ = bounds.getMaxZ();
			for (FaceLoop loop : curFace.edgeLoops)
				for (EdgeUse eu : loop.edges) {
					for (Face newFace : eu.edge.faces) {
						if (visited.add(newFace) && theUtil.eq0(newFace.plane.z, 1E-9))
							search.push(newFace);
					}
				}
		}
		// A single flat span (minZ equal to maxZ) yields 0.
		return minZ < maxZ ? maxZ - minZ : 0;
	}

	private static List<List<Point3d>> findMaxConstrictionEdges(Model model, Map<Face,Set<Face>> adjacency,
		Map<Vertex,EdgeUse[]> constrictionVertices, IEdgeClassifier edgeClassifier) {
		// Only candidate vertices are indexed, each as a point box.
		RTree<Vertex> vertTree = new RTree();
		for (Vertex vert : constrictionVertices.keySet())
			vertTree.insert(new AABox(vert.loc), vert);
		List<Vertex> closeVerts = new ArrayList();
		CollResult handler = new CollResult(closeVerts);
		Map<Vertex,List<Edge>> resultsMap = new LinkedIdentityHashMap();
		// For each boundary edge, this finds the candidate vertices inside the XY strip bounded by
		// the perpendicular lines through the edge's ends, with no distance limit.
		for (Edge edge : model.getEdges()) {
			if (!edgeClassifier.isBoundary(edge)) continue;
			double dx = edge.v2.loc.x - edge.v1.loc.x, dy = edge.v2.loc.y - edge.v1.loc.y;
			boolean dx0 = theUtil.eq0(dx, 1E-9), dy0 = theUtil.eq0(dy, 1E-9);
			if (dx0 && dy0) continue;
			ITest<AABox> bndTest;
			// For an axis-aligned edge, the strip is a box spanning the whole model on the other
			// axes and the edge's own range along its axis.
			if (dx0 || dy0) {
				AABox bounds2 = model.getBoundingBox();
				AABox bounds = dx0 ? new AABox(bounds2.getMinX(), Math.min(edge.v1.loc.y, edge.v2.loc.y),
						bounds2.getMinZ(), bounds2.getMaxX(), Math.max(edge.v1.loc.y, edge.v2.loc.y), bounds2.getMaxZ()) :
					new AABox(Math.min(edge.v1.loc.x, edge.v2.loc.x), bounds2.getMinY(), bounds2.getMinZ(),
						Math.max(edge.v1.loc.x, edge.v2.loc.x), bounds2.getMaxY(), bounds2.getMaxZ());
				bndTest = new AABoxTest(bounds, 1E-6);
			} else {
				// Two vertical planes through the edge ends, each nudged 1E-9 outward past its end
				// along the edge direction, bound the strip as a convex hull.
				Vector3d n1 = new Vector3d(-dx, -dy, 0);
				n1.normalize();
				Vector3d n12 = new Vector3d(n1.x * 1E-9, n1.y * 1E-9, 0);
				Plane3d p1 = new Plane3d(n1, Util3D.add(edge.v1.loc, n12));
				n1.negate();
				n12.negate();
				Plane3d p2 = new Plane3d(n1, Util3D.add(edge.v2.loc, n12));
				bndTest = new ConvexHull(new Plane3d[] {p1, p2});
			}
			// The handler appends into closeVerts, so the list is cleared before each query.
			closeVerts.clear();
			vertTree.find(bndTest, handler);
			for (Vertex vert : closeVerts) {
				if (!areConnected(edge, vert, adjacency)) continue;
				List<Edge> list = resultsMap.get(vert);
				if (list == null) resultsMap.put(vert, list = new ArrayList(2));
				list.add(edge);
			}
		}
		List<List<Point3d>> constrictionEdges = new ArrayList();
		// The second pass checks each collected edge against the vertex's wedge and traces it;
		// unlike the radius search, it does no Trace deduplication.
		for (Map.Entry<Vertex,List<Edge>> me : resultsMap.entrySet()) {
			Vertex vert = me.getKey();
			List<Edge> edges = me.getValue();
			EdgeUse[] keyDirs = constrictionVertices.get(vert);
			boolean anyAngle = keyDirs.length == 0;
			if (!anyAngle) {
				Vector2d tan1 = getXYTangent(keyDirs[0], 0.0);
				Vector2d tan2 = getXYTangent(keyDirs[1], 1.0);
				anyAngle = tan1.epsilonEquals(tan2, 1E-9);
			}
			Point2d vert2 = to2d(vert.loc);
			for (Edge edge : edges) {
				Point3d edgePos1 = edge.curve.get(0.0);
				// u is left unclamped because the strip test already placed the vertex within the
				// edge's span.
				Vector3d edgeDir = edge.curve.getTangent(0);
				double u = Inter2D.nearestTOnLine(to2d(edgePos1), new Vector2d(edgeDir.x, edgeDir.y), vert2);
				Point3d edgePos = Util3D.linePoint(edgePos1, edgeDir, u);
				if (!anyAngle && !isBetween(vert, keyDirs[0], keyDirs[1], edgePos))
					continue;
				List<Point3d> trace = traceToBoundary(model, vert, edge, edgePos, edgeClassifier);
				if (!trace.isEmpty())
					constrictionEdges.add(trace);
			}
		}
		return constrictionEdges;
	}

	/**
	 * True if any face of the edge is, or is grouped with, a face touching the vertex. adjacency
	 * holds a group for every model face, so the lookup finds one for faces of the model.
	 */
	private static boolean areConnected(Edge edge, Vertex vert, Map<Face,Set<Face>> adjacency) {
		for (Face face : edge.faces) {
			Set<Face> adjacentFaces = adjacency.get(face);
			for (Edge neighborEdge : vert.edges)
				for (Face neighborFace : neighborEdge.faces)
					if (face == neighborFace || adjacentFaces.contains(neighborFace))
						return true;
		}
		return false;
	}

	/**
	 * Two vertices are connected if any edge at the first vertex is connected to the second
	 * vertex.
	 */
	private static boolean areConnected(Vertex vert, Vertex vert2, Map<Face,Set<Face>> adjacency) {
		for (Edge e1 : vert.edges) {
			if (areConnected(e1, vert2, adjacency))
				return true;
		}
		return false;
	}

	/**
	 * Each connected component is found by a depth-first fill that never crosses boundary edges.
	 * Every face in the component maps to the same Set instance. A face bounded only by boundary
	 * edges forms a group of one.
	 */
	private static Map<Face,Set<Face>> constructAdjacencyMap(Model model, IEdgeClassifier edgeClassifier) {
		if (model.getFaces().isEmpty()) return Collections.EMPTY_MAP;
		Map<Face,Set<Face>> adjacency = new LinkedIdentityHashMap();
		for (Face face : model.getFaces()) {
			// Faces already placed in a group were covered by an earlier fill.
			if (adjacency.containsKey(face)) continue;
			Deque<Face> search = new ArrayDeque();
			Set<Face> visited = new LinkedIdentityHashSet();
			search.push(face);
			visited.add(face);
			while (!search.isEmpty()) {
				Face curFace = search.pop();
				for (FaceLoop loop : curFace.edgeLoops) {
					for (EdgeUse eu : loop.edges) {
						if (edgeClassifier.isBoundary(eu.edge))
							continue;
						for (Face newFace : eu.edge.faces) {
							if (!visited.add(newFace)) continue;
							search.push(newFace);
						}
					}
				}
			}
			for (Face other : visited) {
				adjacency.put(other, visited);
			}
		}
		return adjacency;
	}

	/**
	 * Remove all line segments which intersect (by any amount) with another line segment in the given list, but
	 * always keep the line segs with the shortest length.
	 */
	private static List<List<Point3d>> cullLineSegs(List<List<Point3d>> lineSegs) {
		// Segments are sorted by squared XY chord length, shortest first. Each unmarked segment is
		// kept and marks every crossing segment. For example, if A (length 2) crosses B (length
		// 5), A is kept and B is dropped. A dropped segment never marks others, so a C that
		// crosses only B survives.
		RTree<List<Point3d>> tree = new RTree();
		for (List<Point3d> ls : lineSegs) {
			tree.insert(bounds(ls), ls);
		}
		List<List<Point3d>> idVerts = new ArrayList();
		CollResult handler = new CollResult(idVerts);
		// The length uses only the first and last points, not the full polyline.
		Pair<Double,List<Point3d>>[] lineSegLengths = new Pair[lineSegs.size()];
		for (int i = 0; i < lineSegs.size(); i++) {
			double length2dsq = length2dsq(lineSegs.get(i));
			lineSegLengths[i] = new Pair<Double, List<Point3d>>(length2dsq, lineSegs.get(i));
		}
		Arrays.sort(lineSegLengths, new Comparator<Pair<Double, List<Point3d>>>() {
			@Override public int compare(Pair<Double, List<Point3d>> o1, Pair<Double, List<Point3d>> o2) {
				return o1.v1.compareTo(o2.v1);
			}
		});
		Set<List<Point3d>> marked = new IdentityHashSet();
		List<List<Point3d>> result = new ArrayList(lineSegs.size());
		for (int i = 0; i < lineSegLengths.length; i++) {
			Pair<Double, List<Point3d>> ls1 = lineSegLengths[i];
			// This both skips already-marked segments and marks the current one, so it cannot cull
			// itself later.
			if (!marked.add(ls1.v2)) continue;
			idVerts.clear();
			// Only segments whose boxes overlap within 1E-6 are tested exactly.
			tree.find(new AABoxTest(bounds(ls1.v2), 1E-6), handler);
			for (List<Point3d> ls2 : idVerts) {
				if (ls2 == ls1.v2) continue;
				if (intersect(ls1.v2, ls2))
					marked.add(ls2);
			}
			result.add(ls1.v2);
		}
		return result;
	}

	/**
	 * Smallest box enclosing every point of the polyline.
	 */
	private static AABox bounds(List<Point3d> ls) {
		AABox result = new AABox();
		for (int i = 0; i < ls.size(); i++) {
			result.add(ls.get(i));
		}
		return result;
	}

	/**
	 * Tests each segment pair of the two polylines. Contact at a polyline's own first or last
	 * point, within 1E-6 on the segment parameter, is not counted, so traces that merely share an
	 * endpoint both survive.
	 */
	private static boolean intersect(List<Point3d> list1, List<Point3d> list2) {
		for (int i = 0; i < list1.size() - 1; i++) {
			Point3d a = list1.get(i), b = list1.get(i + 1);
			for (int j = 0; j < list2.size() - 1; j++) {
				Point3d c = list2.get(j), d = list2.get(j + 1);
				double[] ts = Inter3D.lineSegLineSegIntersection(a, b, c, d, 1E-6);
				if (ts != null) {
					if (i == 0 && theUtil.eq0(ts[0], 1E-6)) continue;
					if (i == list1.size() - 2 && theUtil.eq(ts[0], 1, 1E-6)) continue;
					if (j == 0 && theUtil.eq0(ts[1], 1E-6)) continue;
					if (j == list2.size() - 2 && theUtil.eq(ts[1], 1, 1E-6)) continue;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Squared XY distance between the first and last points; fewer than two points gives 0.
	 */
	private static double length2dsq(List<Point3d> list1) {
		if (list1.size() < 2) return 0;
		Point3d a = list1.get(0);
		Point3d b = list1.get(list1.size() - 1);
		double dx = b.x - a.x, dy = b.y - a.y;
		return dx * dx + dy * dy;
	}

	/**
	 * Measures, in [0, 2π), the angle from the first key tangent to the point direction and to the
	 * second key tangent. The point is between when the first angle is nonzero and smaller than
	 * the second. For example, a wedge of 3π/2 with the point at π/4 is inside.
	 */
	private static boolean isBetween(Vertex vert, EdgeUse eu1, EdgeUse eu2, Point3d point) {
		double dX = point.x - vert.loc.x, dY = point.y - vert.loc.y;

		Vector2d tan = getXYTangent(eu1, 0);
		//use start of edge to define angles
		double angle = Util2D.sAngle(tan.x, tan.y, dX, dY);
		if (angle < 0) angle += Math.PI * 2;
		// A point lying exactly along the first key edge is not between.
		if (theUtil.eq0(angle, 1E-9)) return false;
		double startAngle = angle;
		Vector2d endTan = getXYTangent(eu2, 1);
		angle = Util2D.sAngle(tan.x, tan.y, endTan.x, endTan.y);
		if (angle < 0) angle += Math.PI * 2;
		return theUtil.lt(startAngle, angle, 1E-9); //check that it is between
	}

	/**
	 * At u = 1 the tangent is negated, so the end of an edge use also yields a direction pointing
	 * away from the vertex where it ends.
	 */
	private static Vector2d getXYTangent(EdgeUse eu1, double u) {
		Vector3d tan = eu1.getTangent(u);
		if (u == 1.0) tan.negate();
		return new Vector2d(tan.x, tan.y);
	}

	/**
	 * Formats each edge use as its v1->v2 pair.
	 */
	private static String toString(EdgeUse[] conEdges) {
		String s = "{";
		for (int i = 0; i < conEdges.length; i++) {
			s += "EdgeUse: " + conEdges[i].v1().toString() + "->" + conEdges[i].v2().toString();
			if (i != conEdges.length-1)
				s += ", ";
		}

		s += "}";
		return s;
	}

	//returns null if not connected to two external faces/edgeUses.
	//returns empty array if it's a flat point
	private static EdgeUse[] getConstrictionEdges(Vertex vert, IEdgeClassifier boundaryChecker) {
		// A vertex must have a boundary edge. The faces around it are then classed by whether
		// their plane has zero z component.
		if (!isBoundaryVert(vert, boundaryChecker)) return null;
		boolean anyZ0 = false, anyZNot0 = false;
		outer:
		for (Edge edge : vert.edges) {
			for (Face face : edge.faces) {
				if (theUtil.eq0(face.plane.z, 1e-9))
					anyZ0 = true;
				else
					anyZNot0 = true;
				if (anyZ0 && anyZNot0) break outer;
			}
		}
		// A vertex touching only faces with zero plane z is not a candidate.
		if (!anyZNot0) return null;
		if (anyZ0) return new EdgeUse[0]; //no constrictions around flat spots on surfaces

		// Gathers every use of the vertex's boundary edges in every face of those edges.
		List<EdgeUse> edgeUses = new ArrayList();
		for (Edge edge : vert.edges) {
			if (!boundaryChecker.isBoundary(edge)) continue;
			for (Face face : edge.faces) {
				getEdgeUses(face, edge, edgeUses);
			}
		}
		//Every edge should have both faces connected.
		if (edgeUses.size() % 2 != 0) return new EdgeUse[0];
		List<Pair<EdgeUse,Double>> startEds = new ArrayList(edgeUses.size() / 2);
		List<Pair<EdgeUse,Double>> endEds = new ArrayList(edgeUses.size() / 2);
		for (EdgeUse eu : edgeUses) {
			// Reversed when the vertex is the end, so the tangent always leaves the vertex; the
			// angle is measured from +X.
			EdgeUse outward = eu.v2() == vert ? eu.reverse() : eu;
			Vector3d et = outward.getTangent(0);
			double angle = Util2D.sAngle(1, 0, et.x, et.y);
			Pair<EdgeUse, Double> pair = new Pair(eu, angle);
			// Uses leaving the vertex go to startEds, and uses arriving at it go to endEds.
			if (eu.v1() == vert)
				startEds.add(pair);
			else
				endEds.add(pair);
		}
		if (startEds.size() != endEds.size()) return new EdgeUse[0]; //some of the loops around vert are messed up
		for (Pair<EdgeUse, Double> startEdge : startEds) {
			EdgeUse startEU = startEdge.v1;
			Pair<EdgeUse,Double> closest = null;
			double startAngle = startEdge.v2, minDiff = Double.MAX_VALUE;
			for (Pair<EdgeUse,Double> endEdge : endEds) {
				// The gap to each arriving use is kept in (0, 2π], with a zero gap counted as a
				// full turn. For example, a start at 0 and an end at −π/2 give 3π/2.
				double diff = endEdge.v2 - startAngle;
				if (theUtil.lt0(diff, 1e-9)) diff += Math.PI * 2;
				if (theUtil.eq0(diff, 1e-9)) diff = Math.PI * 2;
				if (diff < minDiff) {
					minDiff = diff;
					closest = endEdge;
				}
			}
			// The nearest arriving use more than π away means the open side is reflex, and that
			// pair is returned as the key directions.
			boolean flat = theUtil.gt(minDiff, Math.PI, 1e-9);
			if (flat && closest != null)
				return new EdgeUse[] { startEU, closest.v1 };
		}
		// No reflex gap at any leaving use means the vertex is not a candidate.
		return null;
	}

	/**
	 * Appends every use of the edge in any loop of the face.
	 */
	private static void getEdgeUses(Face face, Edge edge, List<EdgeUse> edgeUses) {
		for (FaceLoop faceLoop : face.edgeLoops) {
			for (EdgeUse eu : faceLoop.edges) {
				if (eu.edge == edge) edgeUses.add(eu);
			}
		}
	}

	/**
	 * True when any edge at the vertex is a boundary edge.
	 */
	private static boolean isBoundaryVert(Vertex vert, IEdgeClassifier boundaryChecker) {
		for (Edge edge : vert.edges)
			if (boundaryChecker.isBoundary(edge))
				return true;
		return false;
	}

	/**
	 * Walks depth-first across faces along the XY line from vert to dest. Each node keeps its
	 * face, entry point and parameter t along that line. On each face the nearest edge crossing is
	 * taken. Crossing a non-boundary edge continues into that edge's faces, and hitting the target
	 * returns the points from dest back to vert. An empty list means the target was never reached.
	 */
	private static List<Point3d> traceToBoundary(Model shap, Vertex vert, Edge ignore, Point3d dest,
		IEdgeClassifier edgeClassifier) {
		Vector3d vec = new Vector3d(dest.x - vert.loc.x, dest.y - vert.loc.y, 0); //z? need to not mess up curve
		Point2d p1 = to2d(vert.loc), p2 = to2d(dest);

		Deque<TraceNode> queue = new ArrayDeque();
		Set<Face> visited = new IdentityHashSet();
		Set<Edge> visitedEdges = new IdentityHashSet();
		// Every face touching the vertex is a possible start, at t = 0.
		for (Edge edge : vert.edges)
			for (Face face : edge.faces)
				if (visited.add(face)) queue.push(new TraceNode(null, face, vert.loc, 0));
		Point2d w = new Point2d(), z = new Point2d();
		EdgeTreeTest tester = new EdgeTreeTest();
		while (!queue.isEmpty()) {
			TraceNode node = queue.pop();
			Face face = node.face;
			Collection<Edge> edges;
			// Faces with zero plane z cannot be projected along Z, so all of their loop edges are
			// tested directly.
			if (theUtil.eq0(face.plane.z, 1E-9)) {
				edges = new LinkedIdentityHashSet();
				for (FaceLoop faceLoop : face.edgeLoops)
					for (EdgeUse eu : faceLoop.edges)
						edges.add(eu.edge);
			} else {
				// Skips the face when the projected segment misses its bounding box; otherwise the
				// R-tree query finds edges near the segment.
				if (!tester.set(face, node.p, dest)) continue;
				List<Edge> es = shap.findEdge(tester);
				edges = new ArrayList();
				for (Edge e : es) {
					if (e.faces.contains(face))
						edges.add(e);
				}
			}
			double minT = 1;
			List<Pair<Edge,Double>> stepsTaken = new ArrayList();
			for (Edge edge : edges) {
				// Internal edges with a single face are never crossed.
				if (edgeClassifier.isInternal(edge) && edge.faces.size() < 2) continue;
				// Each edge is examined at most once per trace, across all faces.
				if (!visitedEdges.add(edge)) continue;
				boolean externalHole = edgeClassifier.isBoundary(edge);
				to2d(edge.curve.get(0), w);
				to2d(edge.curve.get(1), z);
				double[] isect = isect(p1, p2, w, z);
				if (isect == null) continue;
				// A crossing must be past the start, not behind this node, and no farther than the
				// best found so far.
				if (!theUtil.gt(isect[0], 0, 1E-9)) continue;
				if (!theUtil.ge(isect[0], node.t, 1E-9)) continue;
				if (!theUtil.le(isect[0], minT, 1E-9)) continue;
				// The trace sits on this edge at its entry point, so it switches to the edge's
				// faces at the same point and t rather than stepping forward.
				if (theUtil.eq(isect[0], node.t, 1E-9) && !externalHole && !theUtil.eq0(face.plane.z, 1E-9)) { //wrong direction
					for (Face f : edge.faces)
						if (visited.add(f)) queue.push(new TraceNode(node, f, node.p, node.t));
					continue;
				}
				// A strictly nearer crossing discards earlier ties; equal t keeps both, as when
				// the line passes through a vertex shared by two edges.
				if (theUtil.lt(isect[0], minT, 1E-9)) stepsTaken.clear();
				minT = isect[0];
				stepsTaken.add(new Pair(edge, isect[1]));
			}
			if (stepsTaken.isEmpty()) continue;
			// On the first step, the midpoint of the step, projected onto the face, must lie on
			// that face; otherwise the start face does not contain the trace direction.
			if (node.parent == null) {
				Point3d mid = Util3D.linePoint(vert.loc, vec, minT * 0.5);
				projectAlongZ(mid, mid, face.plane);
				if (shap.testPointOnFace(face, mid).outside) continue;
			}
			for (Pair<Edge, Double> p : stepsTaken) {
				Point3d edgePoint = p.v1.curve.get(p.v2);
				// The target is reached either by crossing the ignored target edge or, for vertex
				// targets, by a crossing point equal to dest.
				if (ignore != null && p.v1 == ignore || ignore == null && dest.epsilonEquals(edgePoint, 1E-9)) {
					return new TraceNode(node, face, dest, 1).toList();
				}
				// Boundary edges end this branch, while other edges continue into their faces from
				// the crossing point.
				if (!edgeClassifier.isBoundary(p.v1)) {
					for (Face f : p.v1.faces)
						if (visited.add(f)) queue.push(new TraceNode(node, f, edgePoint, minT));
				}
			}
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * 2D line segment intersection. Returns t param of line segment, and u param of 2nd line segment, if there
	 * is an intersection. If they're collinear, the first value is where the overlap starts on the first segment
	 * and the second is the end (0 or 1) of the 2nd segment that lies nearer the first segment's start. Else, null.
	 */
	private static double[] isect(Point2d a, Point2d b, Point2d wp, Point2d zp) {
		// When the lines are parallel, the overlap is found from the parameters of wp and zp on
		// the first line. For example, a = (0,0), b = (2,0), w = (1,0) and z = (3,0) give u = 0.5
		// and v = 1.5, which returns {0.5, 0}.
		double[] isect = Inter2D.isectLineLine(a, Util2D.vector(a, b), wp, Util2D.vector(wp, zp), 1E-12);
		if (isect == null) {
			double dX = b.x - a.x, dY = b.y - a.y;
			double d = Inter2D.distSqToNearestPtOnLine(a.x, a.y, dX, dY, wp.x, wp.y);
			if (theUtil.eq0(d, 1E-9)) {
				double u = Inter2D.nearestTOnLine(a.x, a.y, dX, dY, wp.x, wp.y);
				double v = Inter2D.nearestTOnLine(a.x, a.y, dX, dY, zp.x, zp.y);
				boolean swap = false;
				if (v < u) {
					double tmp = v;
					v = u;
					u = tmp;
					swap = true;
				}
				if (!theUtil.le(u, 1, 1E-9) || !theUtil.ge0(v, 1E-9)) return null;
				return new double[] {Math.max(0, u), swap ? 1 : 0};
			}
			return null;
		}
		// Parameters outside [0, 1] beyond 1E-9 reject the intersection.
		if (!Util.clampTIfValid(isect, 0, 1, 1E-9)) return null;
		return isect;
	}

	/**
	 * Solves the plane equation for z at src's x and y. For example, the plane (0,0,1,−2) gives z
	 * = 2. A plane with zero z copies src unchanged.
	 */
	private static void projectAlongZ(Point3d dest, Point3d src, Plane3d plane) {
		if (plane.z == 0) {
			dest.set(src);
			return;
		}
		double z = -(plane.w + plane.x * src.x + plane.y * src.y) / plane.z;
		dest.set(src.x, src.y, z);
	}

	private static void to2d(Point3d p, Point2d dest) {
		dest.set(p.x, p.y);
	}

	private static Point2d to2d(Point3d p) {
		return new Point2d(p.x, p.y);
	}

	/**
	 * Tree test for the edges of a face that the trace segment can cross.
	 */
	private static class EdgeTreeTest implements ITest<AABox> {
		/**
		 * p1 and p2 are the trace segment clipped to the face box, and dir runs from p1 to p2.
		 */
		public Point3d p1, p2;
		public Vector3d dir;
		/** If non-null, then run the alg with this AABox. Else, calculate line seg/AABox intersection. */
		public AABox bounds;

		public EdgeTreeTest() {}

		/**
		 * @param face The face's plane must not be vertical.
		 */
		public boolean set(Face face, Point3d t0, Point3d t1) {
			// Both ends are projected onto the face plane so the segment lies in the face's Z
			// range before clipping to its box.
			AABox bounds1 = face.getBounds();
			t0 = new Point3d(t0);
			projectAlongZ(t0, t0, face.plane);
			t1 = new Point3d(t1);
			projectAlongZ(t1, t1, face.plane);
			Vector3d dir = Util3D.vector(t0, t1);
			double[] isect = Inter3D.lineAABoxIsect(t0, dir, bounds1.getMin(), bounds1.getMax(), 1E-9);
			if (isect == null) return false;
			// Keeps only the part inside the segment's own [0, 1] range.
			isect[0] = Math.max(0, isect[0]);
			isect[1] = Math.min(1, isect[1]);
			p1 = Util3D.linePoint(t0, dir, isect[0]);
			p2 = Util3D.linePoint(t0, dir, isect[1]);
			this.dir = Util3D.vector(p1, p2);
			// A degenerate clip is searched with a point box at t0.
			if (p1.epsilonEquals(p2, 1E-9)) {
				bounds = new AABox(t0);
				return true;
			}
			//must be aligned to an axis
			Vector3d dir2 = Util3D.normalize(this.dir);
			// Within 1e-3 of an axis, the segment's own box is tight enough to use directly;
			// otherwise each tree box gets an exact line test.
			if (theUtil.eq(Math.abs(dir2.dot(GeomConstants.VEC3D_XPOS)), 1, 1e-3) ||
				theUtil.eq(Math.abs(dir2.dot(GeomConstants.VEC3D_YPOS)), 1, 1e-3) ||
				theUtil.eq(Math.abs(dir2.dot(GeomConstants.VEC3D_ZPOS)), 1, 1e-3)) {
				bounds = new AABox();
				bounds.add(p1, p2);
			} else {
				bounds = null;
			}
			return true;
		}
		@Override public Containment test(AABox thing) {
			if (bounds != null) return bounds.test(thing, 1E-9);
			// A box passes if the line enters it anywhere within the segment's [0, 1] range.
			double[] isect = Inter3D.lineAABoxIsect(p1, dir, thing.getMin(), thing.getMax(), 1E-9);
			if (isect == null) return Containment.OUTSIDE;
			return theUtil.le(isect[0], 1, 1E-9) && theUtil.ge0(isect[1], 1E-9) ? Containment.INTERSECTS :
				Containment.OUTSIDE;
		}
	}

	/**
	 * Used for traversing to intersections for external boundary traces.
	 */
	private static class TraceNode {
		public final TraceNode parent;
		public final Face face;
		/** Collision or original position, if parent==null. */
		public final Point3d p;
		/** Trace parameter at p. */
		public final double t;
		public TraceNode(TraceNode parent, Face face, Point3d p, double t) {
			this.parent = parent; this.p = p; this.face = face; this.t = t;
		}
		/**
		 * Lists points from this node up to the root, so the destination comes first and the start
		 * vertex last.
		 */
		public List<Point3d> toList() {
			List<Point3d> res = new ArrayList();
			TraceNode node = this;
			for (; node != null; node = node.parent)
				res.add(node.p);
			return res;
		}
	}

	public interface IEdgeClassifier {
		/** Boundary edges also include things like edges that connect faces between model AND interior of models. */
		public boolean isBoundary(Edge edge);
		/** Internal edges are like edges that are entirely internal to a model. */
		public boolean isInternal(Edge edge);
	}

	/** Undirected segment between two points, compared with a tolerance. */
	private static class Trace {
		/**
		 * hashCode rounds to six places and XORs the two points, so it is independent of order,
		 * matching the undirected equals.
		 */
		public final Point3d p1, p2;
		public Trace(Point3d p1, Point3d p2) {
			this.p1 = p1;
			this.p2 = p2;
		}
		@Override public boolean equals(Object obj) {
			if (!(obj instanceof Trace)) return false;
			Trace trace = (Trace) obj;
			return p1.epsilonEquals(trace.p1, 1E-9) && p2.epsilonEquals(trace.p2, 1E-9) ||
				p1.epsilonEquals(trace.p2, 1E-9) && p2.epsilonEquals(trace.p1, 1E-9);
		}
		@Override public int hashCode() {
			return Util3D.round(p1, 6).hashCode() ^ Util3D.round(p2, 6).hashCode();
		}
	}
}
