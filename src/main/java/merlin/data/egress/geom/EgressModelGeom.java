/*
 * Adapts a mesh-style Model into a generic IGeom that can be drawn, exploded, searched, picked and
 * dragged by its vertices. The stored face and edge predicates decide which parts take part. With
 * OPT_OPTIMIZE_FOR_DISPLAY, all accepted faces are presented as one EgressModelFace; otherwise
 * each face is converted separately. Edges go through getEdgeGeom, which packs straight edges into
 * one line-segment Mesh and turns each curved edge into its own curve. Box tests and ray picks
 * always go through a single EgressModelFace. A VertHandle expects begin, then any number of
 * modify calls, then end; each step hands back a new EgressModelGeom instead of changing this
 * one's model.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.GeomUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.AFace;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.TransformedGeom;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.legacy.v1.util.LinkedIdentityHashMap;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.picking.PointConstraint;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Geometry which adapts a {@link Model} to have the {@link IGeom} interface.  This allows models to be treated as generic
 * geometry objects.
 * Every face of the model is its own face on the geometry (so a {@link Face} of the {@link Model}
 * is wrapped by an {@link IFace}).
 */
public class EgressModelGeom implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;
	/**
	 * Option bits for the options field; opt() needs every bit of an option to be set, so options
	 * 3 turns on both crease snapping and manipulation.
	 */
	public static final int OPT_SNAP_TO_CREASES = 1;
	public static final int OPT_MANIP = 1 << 1;
	public static final int OPT_OPTIMIZE_FOR_DISPLAY = 1 << 2;

	public final Model model;
	/**
	 * Not used for display or picking here; it is only copied into derived geometries and passed
	 * to RoomUtil.cleanup when a vertex drag ends.
	 */
	public final Predicate<Edge> inUseEdgeFilter;
	public final Predicate<Edge> edgeFilter;
	public final Predicate<Face> faceFilter;
	public final int options;


	/**
	 * Cached once at construction from the edge predicate; it counts edge uses, so an edge in the
	 * loops of two faces counts twice, and the face predicate is not applied.
	 */
	private final int d_numEdges;

	public EgressModelGeom(Model model) {
		// Passes the rejectAll edge filter as the in-use filter, acceptAll filters for faces and
		// edges, and no option bits.
		this(model, Filters.rejectAll(Edge.class), Filters.acceptAll(Face.class), Filters.acceptAll(Edge.class), 0);
	}

	public EgressModelGeom(Model m, Predicate<Edge> inUseFilter, Predicate<Face> f, Predicate<Edge> e, int options) {
		this.model = m;
		this.inUseEdgeFilter = inUseFilter;
		this.faceFilter = f;
		this.edgeFilter = e;
		this.options = options;
		d_numEdges = countEdges(model, e);
	}

	protected boolean opt(int option) {return test(options, option);}

	/**
	 * True only when all bits of option are present, e.g. test(5, 4) is true because 5 & 4 == 4,
	 * while test(1, 3) is false.
	 */
	protected static boolean test(int opt, int option) {return (opt & option) == option;}

	/**
	 * Walks face, loop and edge use in that order and counts each use that passes the filter,
	 * including faces the face predicate would reject.
	 */
	private static int countEdges(Model m, Predicate<Edge> filter) {
		int num = 0;
		for (Face f : m.getFaces()) {
			for (FaceLoop fl : f.edgeLoops) {
				for (EdgeUse ee : fl.edges) {
					if (filter.test(ee.edge))
						++num;
				}
			}
		}

		return num;
	}

	@Override
	public boolean isAxisAlignedBlock(Matrix4d m) {
		// don't know
		return false;
	}

	@Override
	public boolean isShell() {
		return true;
	}

	/**
	 * The static optimize works on a clone, so this geometry's model is left as is; the
	 * constructor recounts edges for the new model.
	 */
	@Override
	public IGeom optimize(IPointOptimizer opt) {
		Model m = optimize(opt, model);
		return new EgressModelGeom(m, inUseEdgeFilter, faceFilter, edgeFilter, options);
	}


	/**
	 * These helpers apply the stored predicates to the model's full or box-searched face and edge
	 * collections.
	 */
	protected Collection<Face> getFaces() {
		return theUtil.filter(model.getFaces(), faceFilter);
	}


	protected Collection<Face> findFaces(ITest<AABox> isect) {
		return theUtil.filter(model.findFaces(isect), faceFilter);
	}


	protected Collection<Edge> getEdges() {
		return theUtil.filter(model.getEdges(), edgeFilter);
	}


	protected Collection<Edge> findEdges(ITest<AABox> visitor) {
		return theUtil.filter(model.findEdge(visitor), edgeFilter);
	}


	@Override
	public AABox getBoundingBox(AABox resultOut) {
		// Ignores resultOut and returns the model's own box.
		return model.getBoundingBox();
	}


	/**
	 * Faces count as 1 under display optimization, because explode then emits one combined face;
	 * otherwise they count as the filtered face total. Edges add the cached edge-use count, e.g.
	 * flags 3 with display optimization and 10 edge uses gives 11.
	 */
	@Override
	public int getNumPrims(int primFlags) {
		int num = 0;
		// bit 1: faces
		if ((primFlags & 1) != 0) {
			if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
				++num;
			} else {
				num += getFaces().size();
			}
		}

		// bit 2: edges
		if ((primFlags & 2) != 0) {
			num += d_numEdges;
		}

		return num;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> c) {
		// Faces come first; edge geometry is appended afterwards whatever the options are, and
		// faces that GeomUtil cannot convert are skipped.
		if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
			c.add(getSingleFace());
		} else {
			for (Face f : getFaces()) {
				IFace pf = GeomUtil.toGeomFace(f);
				if (pf == null)
					continue;
				c.add(pf);
			}
		}

		getEdgeGeom(model, edgeFilter, c);
		return c;
	}

	/**
	 * Return edge geometry as a {@link Collection} of {@link IGeom geometry objects}.  This may return a combination
	 * of {@link ICurve} instances and a {@link Mesh} to represent collections of straight lines.
	 *
	 * @param edgeFilter
	 *            Filter for determining which edges to include.
	 * @param c
	 *            Collection to receive results
	 * @return Same as input "c".
	 */
	private static Collection<IGeom> getEdgeGeom(Model model, Predicate<Edge> edgeFilter, Collection<IGeom> c) {
		// Map from each distinct endpoint to its index. The mesh is only correct if the map's key
		// order matches the indices indexOf hands out, because locs is read back from keySet.
		LinkedIdentityHashMap pts = new LinkedIdentityHashMap();
		List<Integer> idx = new ArrayList<Integer>();
		for (Face f : model.getFaces()) {
			for (FaceLoop fl : f.edgeLoops) {
				for (EdgeUse ee : fl.edges) {
					if (!edgeFilter.test(ee.edge)) {
						continue;
					}

					// Works per edge use, so an accepted edge shared by two loops is emitted
					// twice.
					IParametric3D geom = ee.curve();
					// A straight edge contributes the index pair of its endpoints at parameters 0
					// and 1; any other curve is converted and added on its own.
					if (geom.isLinear()) {
						Point3d start = geom.get(0);
						Point3d end = geom.get(1);
						int is = indexOf(start, (Map) pts);
						int ie = indexOf(end, (Map) pts);
						idx.add(is);
						idx.add(ie);
					} else {
						c.add(GeomUtil.toGeomCurve(geom));
					}
				}
			}
		}

		// A mesh is added only if at least one straight edge passed. For example, edges A-B and
		// B-C that share the key B give locs [A, B, C] and indices [0, 1, 1, 2].
		if (!idx.isEmpty()) {
			Point3d[] locs = (Point3d[]) ((Map) pts).keySet().toArray(new Point3d[((Map) pts).size()]);
			// mesh type 1: line segments
			c.add(new Mesh(locs, theUtil.toIntArray(idx), (byte) 1));
		}

		return c;
	}

	/**
	 * Builds the edge geometry and explodes each piece, including the segment mesh, down to ICurve
	 * instances; EgressModelFace.getBoundary relies on this.
	 */
	private static void getEdges(Model m, Predicate<Edge> f, Collection<? super ICurve> c) {
		for (IGeom g : getEdgeGeom(m, f, new ArrayList<IGeom>())) {
			c.addAll(thunderheadeng.geometry.objs.GeomUtil.explode(g, new Class[] { ICurve.class }));
		}
	}

	/**
	 * A point seen for the first time gets the current map size as its index, so indices run 0, 1,
	 * 2 and so on without gaps.
	 */
	private static int indexOf(Point3d p, Map<Point3d, Integer> m) {
		Integer idx = m.get(p);
		if (idx == null) {
			idx = m.size();
			m.put(p, idx);
		}
		return idx;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(Matrix4d m, XformOp op) {
		// Any operation other than EXPLODED wraps this geometry lazily; EXPLODED bakes the matrix
		// into a transformed model copy.
		if (op != XformOp.EXPLODED)
			return new TransformedGeom(m, this);

		Model tm = GeomUtil.transform(model, m);
		return new EgressModelGeom(tm, inUseEdgeFilter, faceFilter, edgeFilter, options);
	}


	@Override
	public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull bounds) {
		// Always uses the combined face, whether or not display optimization is set.
		return getSingleFace().intersectsBox(id, filter, bounds);
	}


	@Override
	public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d rayOrig, Point3d rayEnd, Vector3d
			rayDir, ITest<AABox> boundsFilter) {
		getSingleFace().pickPoints(c, filter, id, rayOrig, rayEnd, rayDir, boundsFilter);
	}


	@Override
	public void find(ITest<AABox> boundsFilter, IResult<? super IPrimitive> c) {
		// Faces found by the box search are marked INTERSECTS without an exact test. Edge geometry
		// is rebuilt from the whole model on every call, and each piece runs its own search.
		if (opt(OPT_OPTIMIZE_FOR_DISPLAY)) {
			c.mark(getSingleFace(), Containment.INTERSECTS);
		} else {
			for (Face f : findFaces(boundsFilter)) {
				IFace pf = GeomUtil.toGeomFace(f);
				if (pf == null)
					continue;

				c.mark(pf, Containment.INTERSECTS);
			}
		}

		for (IGeom g : getEdgeGeom(model, edgeFilter, new ArrayList<IGeom>())) {
			g.find(boundsFilter, c);
		}
	}


	@Override
	public void getAll(IResult<? super IPrimitive> c) {
		// Reuses explode, so the primitives reported match what explode produces.
		for (IGeom g : explode(new ArrayList<IGeom>())) {
			g.getAll(c);
		}
	}

	/**
	 * Builds a new wrapper on each call; it shares this model and these predicates by reference.
	 */
	private EgressModelFace getSingleFace() {
		return new EgressModelFace(model, faceFilter, edgeFilter, options);
	}

	/**
	 * The model is cloned first so the caller's model stays unchanged; after mod.optimize each
	 * vertex location is replaced by whatever opt.getExisting returns for it.
	 */
	private static Model optimize(IPointOptimizer opt, Model orig) {
		Model mod = (Model) orig.clone();
		mod.optimize();
		for (Vertex v : mod.getVerts()) {
			v.loc = opt.getExisting(v.loc);
		}
		return mod;
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// Handles exist only with OPT_MANIP set; there is one per vertex of the whole model, and
		// the face and edge predicates are not applied.
		if (!opt(OPT_MANIP))
			return Collections.emptyList();

		List<VertHandle> handles = new ArrayList<VertHandle>();
		for (Vertex v : model.getVerts()) {
			handles.add(new VertHandle(this, v));
		}

		return handles;
	}


	/**
	 * Drags one vertex. d_origGeom and d_origVert stay fixed, while d_modGeom and d_modVert exist
	 * only between begin and end. d_geom is replaced by every modify, so end cleans up the most
	 * recent result, or the starting geometry if modify was never called.
	 */
	private static class VertHandle implements IHandle {

		private EgressModelGeom d_geom;
		private Model d_origGeom;
		private Vertex d_origVert;

		private Model d_modGeom;
		private Vertex d_modVert;
		private ISnapConstraint d_constraint;

		public VertHandle(EgressModelGeom geom, Vertex v) {
			this.d_geom = geom;
			this.d_origGeom = geom.model;

			this.d_origVert = v;

			this.d_modGeom = null;
			this.d_modVert = null;
			this.d_constraint = null;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;

			// Two handles are equal when their current locations agree within 1e-6 on every
			// coordinate.
			return (obj instanceof VertHandle && ((VertHandle) obj).getGeom().loc.epsilonEquals(getGeom().loc, 1e-6));
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public Point getGeom() {
			// While a drag is in progress, this reports the moved vertex in the clone; otherwise
			// it reports the original vertex.
			Point3d loc = d_modVert != null ? d_modVert.loc : d_origVert.loc;
			return new Point(loc);
		}

		@Override
		public ISnapConstraint getConstraint(Point3d pickLoc) {
			// Built once from the original vertex and then cached until end clears it; pickLoc is
			// not used.
			if (d_constraint != null)
				return d_constraint;

			d_constraint = generateConstraint(d_origVert);
			return d_constraint;
		}

		/**
		 * Collects the direction of every crease edge at the vertex. If all directions are
		 * parallel, the vertex slides along that line; if any two differ, it is a free point. For
		 * example, creases along +x and -x give |dot| = 1 and a line constraint, while creases
		 * along x and y give dot 0 and a point constraint. Without creases, the plane of the first
		 * edge's first face is used, or the vertex's own face when it has no edges.
		 */
		private ISnapConstraint generateConstraint(Vertex v) {
			// if attached to any edges, they must all lie on the same line (or planar boundaries)
			Vector3d lineDir = null;
			for (Edge e : v.edges) {
				// boundary edges don't have a defined direction
				if (e.faces.size() < 2)
					continue;

				Plane3d f0 = e.faces.get(0).plane;
				Plane3d negF0 = f0.negate();

				for (int i = 1; i < e.faces.size(); ++i) {
					Plane3d pi = e.faces.get(i).plane;
					// The negated plane is checked as well, so two coplanar faces facing opposite
					// ways do not make a crease.
					if (!f0.epsilonEquals(pi, 1e-6) && !negF0.epsilonEquals(pi, 1e-6)) {
						Vector3d dir = e.curve.getTangent(0);
						dir.normalize();
						if (lineDir == null) {
							lineDir = dir;
						} else {
							if (!theUtil.eq(Math.abs(lineDir.dot(dir)), 1.0, 1e-6)) {
								// cannot define a line, convert to unconstrained point
								return new PointConstraint(v.loc);
							}
						}

						// One differing face is enough to give this edge its direction.
						break;
					}
				}
			}

			if (lineDir != null) {
				return new LineConstraint(v.loc, lineDir);
			}

			if (!v.edges.isEmpty()) {
				assert !v.edges.get(0).faces.isEmpty();
				return new PlanarConstraint(v.edges.get(0).faces.get(0).plane);
			} else {
				assert v.face != null;
				return new PlanarConstraint(v.face.plane);
			}
		}

		@Override
		public void begin(Point3d pickLoc, ISnapConstraint constraint) {
			// make a modifiable copy of the main geometry
			d_modGeom = (Model) d_origGeom.clone();

			// find the modifiable vertex we acquired as part of this handle
			for (Vertex v : d_modGeom.getVerts()) {
				// The vertex is matched in the clone by exact coordinate equality and the first
				// match is taken; modify dereferences d_modVert, so it needs begin to have found
				// one.
				if (v.loc.equals(d_origVert.loc)) {
					d_modVert = v;
					break;
				}
			}
		}

		/**
		 * Every call moves the same vertex in the same clone and then rebuilds a whole new model
		 * face by face from straight segments between loop vertices, so curved edges come back
		 * straight.
		 */
		@Override
		public EgressModelGeom modify(Point3d loc) throws Exception {
			// update the vertex and rebuild the model from the modified face outlines
			d_modVert.loc = loc;

			Model mod = new Model();
			List<LineSeg3D> internalSegs = new ArrayList<LineSeg3D>();
			for (Face f : d_modGeom.getFaces()) {
				List<LineSeg3D> outline = new ArrayList<LineSeg3D>();

				for (FaceLoop fl : f.edgeLoops) {
					for (EdgeUse ee : fl.edges) {
						LineSeg3D seg = new LineSeg3D(ee.v1().loc, ee.v2().loc);
						outline.add(seg);
						// Group-1 edges that are internal in the clone are remembered so that they
						// can be re-added as group 1 after the faces are rebuilt.
						if (ee.edge.partOfGroup(1) && isInternal(ee.edge)) {
							internalSegs.add(seg);
						}
					}
				}

				// temporary group used to identify the newly added face
				int g = Integer.MAX_VALUE;

				// Tagging with the temporary group lets getFaces(g) find just this face's new
				// pieces. Removing g from edges and vertices afterwards keeps the next face's
				// lookup from catching them.
				GeomUtil.addFaceToModel(mod, g, f.plane, outline);
				Collection<Face> newFaces = mod.getFaces(g);
				for (Face nf : newFaces) {
					// The new faces share the groups array of the source face from the clone.
					nf.groups = f.groups;
				}
				for (Edge e : mod.getEdges(g))
					e.removeGroups(new int[] { g });

				for (Vertex v : mod.getVerts(g))
					v.removeGroups(new int[] { g });
			}

			// all internal edges should be tagged as such
			mod.addEdges(1, internalSegs);

			// all boundary edges should be part of the same boundary group
			final int[] boundaryGroup = new int[] { 1 };
			// Every non-internal edge receives the same array instance, so changing it through one
			// edge changes it for all of them.
			for (Edge e : mod.getEdges()) {
				if (!isInternal(e))
					e.groups = boundaryGroup;
			}

			d_geom = new EgressModelGeom(mod, d_geom.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter, d_geom
					.options);
			return d_geom;
		}

		@Override
		public EgressModelGeom end() {
			// Clears the drag state and the cached constraint, so the next begin starts again from
			// d_origGeom.
			d_modGeom = null;
			d_modVert = null;
			d_constraint = null;

			// re-cleanup the geometry now that we have completed vertex modification
			d_geom = new EgressModelGeom(RoomUtil.cleanup(d_geom.model, d_geom.inUseEdgeFilter), d_geom
					.inUseEdgeFilter, d_geom.faceFilter, d_geom.edgeFilter, d_geom.options);

			return d_geom;
		}

		/**
		 * More than one face means internal and no face means not internal; with exactly one face,
		 * that face decides.
		 */
		private static boolean isInternal(Edge e) {
			if (e.faces.size() > 1) {
				return true;
			} else if (e.faces.isEmpty()) {
				return false;
			} else {
				return e.faces.get(0).isInternalEdge(e);
			}
		}
	}


	/**
	 * Presents all faces of the model that pass faceFilter as a single face. Bounds,
	 * triangulation, classification and picks all come from the shared model, which is held by
	 * reference.
	 */
	public static class EgressModelFace extends AFace {
		private static final long serialVersionUID = 1L;

		public final Model model;
		public final Predicate<Face> faceFilter;
		public final Predicate<Edge> edgeFilter;
		public final int options;

		public EgressModelFace(Model model, Predicate<Face> faceFilter, Predicate<Edge> edgeFilter, int options) {
			this.model = model;
			this.faceFilter = faceFilter;
			this.edgeFilter = edgeFilter;
			this.options = options;
		}

		@Override
		public Point3d project(Point3d p) {
			// Always returns null.
			return null;
		}

		@Override
		public void getBoundary(List<ICurve> c) {
			EgressModelGeom.getEdges(model, edgeFilter, c);
		}

		@Override
		public IFace optimize(IPointOptimizer opt) {
			Model mod = EgressModelGeom.optimize(opt, model);
			return new EgressModelFace(mod, faceFilter, edgeFilter, options);
		}

		@Override
		public IDOF getDOF() {
			return IDOF.FREE;
		}

		@Override
		public IFace transform(Matrix4d m) {
			Model mod = GeomUtil.transform(model, m);
			return new EgressModelFace(mod, faceFilter, edgeFilter, options);
		}

		@Override
		public AABox getBoundingBox(AABox resultOut) {
			return model.getBoundingBox();
		}

		protected Collection<Face> getFaces() {
			return theUtil.filter(model.getFaces(), faceFilter);
		}

		protected Collection<Face> findFaces(ITest<AABox> isect) {
			return theUtil.filter(model.findFaces(isect), faceFilter);
		}

		protected Collection<Edge> getEdges() {
			return theUtil.filter(model.getEdges(), edgeFilter);
		}

		protected Collection<Edge> findEdges(ITest<AABox> visitor) {
			return theUtil.filter(model.findEdge(visitor), edgeFilter);
		}

		@Override
		public Mesh triangulate(double curveQuality) {
			// curveQuality is ignored and 0 is passed to every face. All faces fill the same point
			// map and index list, so indices refer to one shared point array. Because the map keys
			// on Point3d equality, equal coordinates in different faces share an index.
			Map<Point3d, Integer> pts = new LinkedHashMap<Point3d, Integer>();
			List<Integer> idx = new ArrayList<Integer>();
			for (Face nf : getFaces()) {
				nf.triangulate(0, pts, idx);
			}

			Point3d[] locs = pts.keySet().toArray(new Point3d[pts.size()]);
			// mesh type 2: triangles
			return new Mesh(locs, theUtil.toIntArray(idx), (byte) 2);
		}

		@Override
		public boolean intersectsBox(Object id, IIsectFilter filter, ConvexHull bounds) {
			// Faces, then edges, then vertices are checked, and the method returns on the first
			// hit. Each face gets an exact box test after the bounds search.
			if (filter.acceptGeomType(id, GeomType.FACE)) {
				// check for faces which intersect these bounds
				for (Face f : findFaces(bounds)) {
					IFace pf = f.toGeomFace();
					if (pf.intersectsBox(id, filter, bounds))
						return true;
				}
			}

			// check for edges which intersect the bounds
			if (filter.acceptGeomType(id, GeomType.FACE_EDGE)) {
				for (Edge e : model.findEdge((ITest) bounds)) {
					// Edges are kept if they pass the edge predicate or, with OPT_SNAP_TO_CREASES,
					// if they are creases. They are tested as a straight segment between their end
					// vertices.
					boolean include = edgeFilter.test(e) || EgressModelGeom.test(options, OPT_SNAP_TO_CREASES) && isCrease(e);
					if (include) {
						LineSeg seg = new LineSeg(e.v1.loc, e.v2.loc);
						if (seg.intersectsBox(id, filter, bounds))
							return true;
					}
				}
			}

			// do any vertices fall directly onto the bounds
			if (filter.acceptGeomType(id, GeomType.FACE_VERTEX)) {
				// A vertex counts only if it lies inside the bounds and touches at least one
				// accepted edge.
				for (Vertex v : model.findVerts((ITest) bounds)) {
					for (Edge e : v.edges) {
						if (edgeFilter.test(e)) {
							if (bounds.contains(v.loc))
								return true;
						}
					}
				}
			}

			return false;
		}

		@Override
		public void pickPoints(IIsectCollector c, IIsectFilter filter, Object id, Point3d rayStartIn, Point3d
				rayEndIn, Vector3d rayDirIn, ITest<AABox> boundsFilter) {
			if (filter.acceptGeomType(id, GeomType.FACE)) {
				// check for faces which intersect this ray
				LineSeg3D ray = new LineSeg3D(rayStartIn, rayEndIn);
				double min = Double.MAX_VALUE;
				// The first hit's v1 is read as the ray parameter and the smallest one is kept, so
				// at most one face point is reported: the nearest.
				for (Face f : findFaces(boundsFilter)) {
					Pair[] hit = model.isect(ray, f, NmtUtil.acceptPointsOnFace());
					if (hit.length > 0) {
						if ((Double) hit[0].v1 < min) min = (Double) hit[0].v1;
					}
				}

				if (min != Double.MAX_VALUE) {
					Point3d loc = ray.get(min);
					c.add(id, loc, GeomType.FACE, this);
				}
			}

			if (filter.acceptGeomType(id, GeomType.FACE_EDGE)) {
				// check for closest point to an edge of this face
				Point3d eLoc = new Point3d();
				for (Edge e : model.findEdge(boundsFilter)) {
					boolean include = edgeFilter.test(e) || EgressModelGeom.test(options, OPT_SNAP_TO_CREASES) && isCrease(e);
					if (include) {
						// Writes the point on the edge segment closest to the ray line into eLoc,
						// which is copied before it is reported because it is reused for the next
						// edge.
						Inter3D.lineLineSegProximity(null, eLoc, rayStartIn, rayDirIn, e.v1.loc, e.v2.loc,
								Util3D.vector(e.v1.loc, e.v2.loc));
						c.add(id, new Point3d(eLoc), GeomType.FACE_EDGE, new LineSeg(e.v1.loc, e.v2.loc));
					}
				}
			}

			if (filter.acceptGeomType(id, GeomType.FACE_VERTEX)) {
				// report vertices within the search bounds that belong to an accepted edge
				for (Vertex v : model.findVerts(boundsFilter)) {
					// The break reports each vertex once even when several of its edges are
					// accepted.
					for (Edge e : v.edges) {
						if (edgeFilter.test(e)) {
							c.add(id, v.loc, GeomType.FACE_VERTEX, new Point(v.loc));
							break;
						}
					}
				}
			}
		}

		/**
		 * An edge with one face, or whose faces all share face 0's plane or its reverse, is not a
		 * crease. For example, box faces with normals +x and +y meeting at an edge make it a
		 * crease.
		 */
		private static boolean isCrease(Edge e) {
			if (e.faces.size() == 0) {
				return false;
			}

			Plane3d f0 = e.faces.get(0).plane;
			for (int i = 1; i < e.faces.size(); ++i) {
				Plane3d pi = e.faces.get(i).plane;
				if (!f0.epsilonEquals(pi, 1e-6) && !f0.epsilonEquals(pi.negate(), 1e-6)) {
					return true;
				}
			}

			return false;
		}

		@Override
		public PointClassify classify(Point3d p, double ep) {
			// ep is not used. The face containing the point must also pass faceFilter; INSIDE maps
			// to INSIDE, ON_EDGE maps to ON_BOUNDARY, and every other result, or no face, gives
			// OUTSIDE.
			Pair<Face, Model.FaceClassify> t = model.findFace(p, NmtUtil.acceptPointsOnFace());
			if (t != null && faceFilter.test(t.v1)) {
				switch (t.v2) {
					case INSIDE:
						return PointClassify.INSIDE;
					case ON_EDGE:
						return PointClassify.ON_BOUNDARY;
					default:
						return PointClassify.OUTSIDE;
				}
			} else {
				return PointClassify.OUTSIDE;
			}
		}
	}

}
