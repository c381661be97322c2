/*
 * Models an egress stair: a corridor between two occupiable components that also carries a tread
 * rise and run. The rise and run are kept as unit-bearing values and converted to
 * Geometry.LENGTH_UNIT whenever geometry is built. That conversion feeds BoundaryGen, which finds
 * a sloped boundary quad from a termination plane, and StairGeom, which splits a boundary quad
 * into riser and tread quads, or into level runs when there is no height change. DispStairGeom
 * adds display flags for step lines and the direction arrow. getDisplayGeom assigns primitive
 * properties to the resulting group's children in the same order constructGeom adds them.
 */
package merlin.data.egress.geom;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.builders.CorridorUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Sets;

public class EgressStair extends EgressCorridor
{
	static final long serialVersionUID = 1L;
	
	/**
	 * setProperty and getProperty match these keys by identity, so callers must pass these exact
	 * objects; an equal string from elsewhere falls through to the corridor properties.
	 */
	public static final Object TREAD_RISE = "Stairway.RISE";
	public static final Object TREAD_RUN = "Stairway.RUN";
	public static final Set<Object> PROP_TYPES = Sets.appendLHS(EgressCorridor.PROP_TYPES, TREAD_RISE, TREAD_RUN);
	
	private UnitDouble d_rise;
	private UnitDouble d_run;
	
	public EgressStair
		(
			String label,
			IEgressOccupiable c1,
			IEgressOccupiable c2,
			LineSeg edge1,
			LineSeg edge2,
			double dirRot,
			UnitDouble width,
			UnitDouble rise,
			UnitDouble run
		)
	{
		super(label, c1, c2, edge1, edge2, dirRot, width);
		d_rise = rise;
		d_run = run;
	}
	
	public EgressStair
		(String label, IEgressOccupiable c1, IEgressOccupiable c2, EgressCorridor.CorridorGeom geom)
	{
		super(label, c1, c2, geom);
	}
	
	/************** SERIALIZABLE COMPONENT IMPLEMENTATION **************/
	
	@Override
	public boolean propEquals(Object other)
	{
		if (other == this) return true;
		if (!(other instanceof EgressStair)) return false;
		EgressStair o = (EgressStair)other;
		// Null-safe comparison of the base corridor properties plus both tread values.
		return super.propEquals(o) && Objects.equals(d_run, o.d_run) && Objects.equals(d_rise, o.d_rise);
	}
	
	/*************** PROPERTIES IMPLEMENTATION **************/

	@Override
	public Set<Object> getPropTypes(int opts)
	{
		return PROP_TYPES;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object type, T val)
	{
		if (type == TREAD_RISE) setTreadRise((UnitDouble)val);
		else if (type == TREAD_RUN) setTreadRun((UnitDouble)val);
		else super.setProperty(type, val);
	}

	@Override
	public Object getProperty(Object type)
	{
		if (type == TREAD_RISE) return getTreadRise();
		else if (type == TREAD_RUN) return getTreadRun();
		else return super.getProperty(type);
	}

	public void setTreadRise(UnitDouble rise)
	{
		d_rise = rise;
		// Rise feeds BoundaryGen's boundary shape, so topology is flagged before listeners are
		// told of the change.
		markTopoDirty();
		changedEvt(TREAD_RISE);
	}
	
	public UnitDouble getTreadRise()
	{
		return d_rise;
	}

	public void setTreadRun(UnitDouble run)
	{
		d_run = run;
		changedEvt(TREAD_RUN);
	}
	
	public UnitDouble getTreadRun()
	{
		return d_run;
	}

	/**** CorridorObj IMPLEMENTATION *****/

	protected CorridorUtil.IBoundaryGen getBoundaryGen()
	{
		// Both values are read in the geometry length unit; a null rise or run throws here.
		return new BoundaryGen(d_rise.getValue(Geometry.LENGTH_UNIT), d_run.getValue(Geometry.LENGTH_UNIT));
	}
	
	/**** DisplayObj IMPLEMENTATION *****/

	public DisplayGeom getDisplayGeom(IDisplayProps opts)
	{
		if (!(opts instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
		IMerlinDispProps opts2 = (IMerlinDispProps)opts;
		
		int corridorOpts = opts2.getCorridorDrawOptions();
		// Bit 1 of the corridor draw options enables step lines and bit 2 the direction arrow.
		DispStairGeom dispGeom = new DispStairGeom(getGeom(), (corridorOpts & 1) != 0, (corridorOpts & 2) != 0);
		DispStairGeom dispGeom2 = dispGeom;
		
		if (GeomUtil.isEmpty(dispGeom.getGeom())) return DisplayGeom.EMPTY;
		GeomGroup grp = (GeomGroup)(dispGeom.getGeom());
		// Children follow constructGeom's order: face mesh, boundary mesh, then step lines and
		// arrow when enabled; this code expects the first two to be present.
		assert(grp.children.size() >= 2);
		PropsBuilder p = new PropsBuilder();

		IGeom faceGeom = (IGeom)grp.children.get(0);
		IGeom bdryGeom = (IGeom)grp.children.get(1);
		
		IPrimProps faceProps = opts2.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, getColor(), getOpacity());
		IPrimProps bdryProps = opts2.getEdgeProps(this, IMerlinDispProps.EgressType.BOUNDARY, getOpacity());
		p.add(faceProps, faceGeom.getNumPrims(1));
		p.add(bdryProps, bdryGeom.getNumPrims(2));
		
		// i tracks the next optional child, so each props entry below lines up with the prims of
		// the child it describes.
		int i = 2;
		IPrimProps corridorEdgeProps = opts2.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, getOpacity());

		if (dispGeom.edges)
			p.add(corridorEdgeProps, ((IGeom)grp.children.get(i++)).getNumPrims(2));
		if (dispGeom.dirArrow)
			p.add(
                new IPrimProps.GenericProps(corridorEdgeProps.getColor(), null, 2.0, IPrimProps.DEF_STIPPLE, 1.0, 0),
                ((IGeom)grp.children.get(i++)).getNumPrims(7)
			);

		IGeom onewayGeom = appendOnewayGeom(opts2, dispGeom2, p, dispGeom);
		return new DisplayGeom(onewayGeom, p.finalizeProps());
	}

	/**** GeomObj IMPLEMENTATION *****/
	
	@Override
	public StairGeom getGeom()
	{
		CorridorGeom geom = super.getGeom();
		// Builds a new StairGeom on every call, wrapping the corridor geometry with rise and run
		// in length units.
		return new StairGeom(geom, d_rise.getValue(Geometry.LENGTH_UNIT), d_run.getValue(Geometry.LENGTH_UNIT));
	}
	
	@Override
	public void setGeom(CorridorGeom g, boolean calcDist)
	{
		if (g instanceof StairGeom)
		{
			StairGeom g2 = (StairGeom)g;
			// Updates are paused so the base geometry change and both tread updates reach
			// listeners as a single changed event.
			pauseUpdates();
			super.setGeom(g, calcDist);
			
			d_rise = newLenVal(d_rise, g2.rise);
			d_run = newLenVal(d_run, g2.run);

			changedEvt();
			resumeUpdates();
		}
		else super.setGeom(g, calcDist);
	}
	
	/**
	 * A null new length gives null. With no current value, the result is a new value in the
	 * geometry length unit. Otherwise the new length is converted into the current value's unit,
	 * so a rise entered in one unit keeps that unit after a geometry edit.
	 */
	private static UnitDouble newLenVal(UnitDouble cur, Double new2)
	{
		return
			new2 == null ? null :
			cur == null ? new UnitDouble(new2, Geometry.LENGTH_UNIT) :
			UnitDouble.from(new2, Geometry.LENGTH_UNIT, cur.getUnit());
	}
	
	/*******************
	 * BoundaryGen
	 ******************/
	
	public static class BoundaryGen implements CorridorUtil.IBoundaryGen
	{
		private final double d_rise;
		private final double d_run;
		
		public BoundaryGen(double rise, double run)
		{
			d_rise = rise;
			d_run = run;
		}
		
		/**
		 * The pitch line starts one rise above each bottom endpoint and runs along stairDir until
		 * it meets the termination plane. Returns null when the plane is not parallel to the edge
		 * or either ray misses it; otherwise returns e2t, e1t, cl1, cl2.
		 */
		public Point3d[] getBoundary(LineSeg edge, Point3d e1t, Point3d e2t, CorridorUtil.ITermCriteria termCriteria)
		{
			Vector3d stairDir = getStairDir(edge);

			Plane3d pln = termCriteria.getTermPlane(e1t, e2t, stairDir);
			if (!Util3D.areParallel(pln, Util3D.vector(edge.p1, edge.p2), 1e-6)) return null;
			Point3d q1, q2, q3, q4;
			q1 = new Point3d(e1t.x, e1t.y, e1t.z + d_rise);
			q2 = new Point3d(e2t.x, e2t.y, e2t.z + d_rise);
			// When the plane lies within one rise above an endpoint, the start is clipped to the
			// plane; otherwise the full raised point is used.
			q3 = Inter3D.lineSegPlaneIntersection(e1t, q1, pln, 1e-6); if (q3 == null) q3 = q1;
			q4 = Inter3D.lineSegPlaneIntersection(e2t, q2, pln, 1e-6); if (q4 == null) q4 = q2;
			Point3d cl1 = Inter3D.rayPlaneIntersection(q3, stairDir, pln, 1e-6);
			Point3d cl2 = Inter3D.rayPlaneIntersection(q4, stairDir, pln, 1e-6);
			if (cl1 == null || cl2 == null) return null;
			
			return new Point3d[] { e2t, e1t, cl1, cl2 };
		}
	
		private Vector3d getStairDir(LineSeg edge)
		{
			Vector3d e = Util3D.vector(edge.p1, edge.p2);
			// Takes the horizontal perpendicular of the edge: edge (2,0) gives (0,-2,0),
			// normalized to (0,-1,0). With run 0.3 and rise 0.2 the result is (0,-0.3,0.2), one
			// step's run and rise.
			Vector3d stairDir = new Vector3d(e.y, -e.x, 0);
			stairDir.normalize();
			stairDir.scale(d_run);
			stairDir.z = d_rise;
			return stairDir;
		}

	}
	
	/*******************
	 * StairGeom
	 ******************/
	
	public static class StairGeom extends CorridorGeom
	{
		static final long serialVersionUID = 1L;

		/**
		 * Both values are in geometry length units.
		 */
		public final double rise, run;
		
		public StairGeom(LineSeg edge1, double E1t, LineSeg edge2, double width, Double door1Width, Double door2Width, Vector2d dirVec, double rise, double run)
		{
			super(edge1, E1t, edge2, width, door1Width, door2Width, dirVec);
			this.rise = rise;
			this.run = run;
		}
		
		protected StairGeom(CorridorGeom g, double rise, double run)
		{
			this(g.edge1, g.e1t, g.edge2, g.width, g.door1Width, g.door2Width, g.dirVec, rise, run);
		}
		
		/**
		 * Each wrapper below returns this when the base operation left the geometry unchanged, and
		 * otherwise rewraps the result so rise and run survive.
		 */
		public CorridorGeom setDirection(Vector2d dirVec)
		{
			CorridorGeom g2 = super.setDirection(dirVec);
			if (g2 == this) return g2;
			return new StairGeom(g2, rise, run);
		}
		
		public StairGeom optimize(IPointOptimizer tolerance)
		{
			CorridorGeom g2 = super.optimize(tolerance);
			if (g2 == this) return this;
			return new StairGeom(g2, rise, run);
		}
		
		public IGeom transform(Matrix4d mat, XformOp op)
		{
			IGeom geom2 = super.transform(mat, op);
			if (geom2 == this) return geom2;
			if (geom2 instanceof CorridorGeom) return new StairGeom((CorridorGeom)geom2, rise, run);
			// A transform result that is not a CorridorGeom is dropped in favour of this unchanged
			// stair.
			return this;
		}
		
		/**
		 * Plain stair geometry has no step lines; DispStairGeom turns them on from its flag.
		 */
		protected boolean includeEdges()
		{
			return false;
		}
		
		protected IGeom constructGeom()
		{
			boolean completed = includeFaces(), border = includeBorder(), arrow = includeDirArrow(), withEdges = includeEdges();
			Point3d[] vtx = getBoundary(edge1, e1t, edge2, width);
			if (vtx == null) return EmptyGeom.INSTANCE;
			
			// ll and lr form the bottom pair and ul and ur the top pair; zbl and zbr are the left
			// and right height changes.
			Point3d ll = vtx[0], lr = vtx[1], ul = vtx[3], ur = vtx[2];
			double zbl = ul.z - ll.z, zbr = ur.z - lr.z;
			// A height of 1.0 with rise 0.18 gives 1/0.18 = 5.56, so n = 6 steps of l = 0.1667. n
			// is 0 only when the larger height is exactly zero.
			double n = Math.ceil(Math.abs(Math.max(zbl, zbr) / rise));
			double l = n==0 ? 0 : zbl/n, r = n==0 ? 0 : zbr/n;
			
			// mlt and mrt sit one step above the bottom corners, and mlb and mrb one step below
			// the top corners; they bound the first and last risers.
			Point3d mlt = new Point3d(ll.x, ll.y, ll.z + l);
			Point3d mlb = new Point3d(ul.x, ul.y, ul.z - l);
			Point3d mrt = new Point3d(lr.x, lr.y, lr.z + r);
			Point3d mrb = new Point3d(ur.x, ur.y, ur.z - r);

			Point3d[] verts;
			int[] quads, edges, lines;
			// A single step gives riser ll-lr-mrt-mlt and tread mlt-mrt-ur-ul; the border traces
			// both side profiles and the one step line is mrt-mlt.
			if (Math.abs(n) == 1)
			{
				verts = new Point3d[] { ll, lr, mrt, mlt, ur, ul };
				quads = new int[] { 0, 1, 2, 3, 3, 2, 4, 5 };
				edges = new int[] { 1, 2, 2, 4, 0, 3, 3, 5 };
				lines = new int[] { 2, 3 };
			}
			else if (n == 0)
			{
				// flat: split into runs along the horizontal length
				double nn = Math.ceil(Math.abs(Math.max(dist2d(ll, ul), dist2d(lr, ur)) / run));
				// A flat 1.0 long with run 0.3 gives n2 = 4: 10 vertices, 4 quads, 8 border
				// segments and 3 interior cross lines.
				int n2 = (int)nn;
				int nvs = 2 + 2*n2;
				int nqs = 4*n2;
				int nes = 4*n2;
				int nls = 2*(n2-1);
				verts = new Point3d[nvs];
				quads = new int[nqs];
				edges = new int[nes];
				lines = new int[nls];
				double delta = 1.0/nn;
				
				verts[0] = ll; verts[1] = lr;
				for (int i=0, iv=2, iq=0, il=0; i<n2; i++, iv=iv+2, iq=iq+4)
				{
					double frac = (i+1)*delta;
					verts[iv] = Util3D.linesegPoint(ll, ul, frac);
					verts[iv+1] = Util3D.linesegPoint(lr, ur, frac);
					// Each quad joins the previous cross pair to the new one, with border segments
					// along the right and left sides. The last cross pair is the top edge, so it
					// gets no line.
					quads[iq] = iv-1; quads[iq+1] = iv-2; quads[iq+2] = iv; quads[iq+3] = iv+1;
					edges[iq] = iv-1; edges[iq+1] = iv+1; edges[iq+2] = iv-2; edges[iq+3] = iv;
					if (i != n2-1) { lines[il++] = iv; lines[il++] = iv+1; }
				}
			}
			else
			{
				// n steps need n risers and n-1 treads, so 2n-1 quads of four indices, 4n vertices
				// and two step lines per tread.
				verts = new Point3d[4 * (int)n];
				int nq = 4 * (int)(2*n - 1);
				quads = new int[nq];
				edges = new int[nq];
				lines = new int[2 * (int)(2 * (n-1))];
				
				verts[0] = ll;
				verts[1] = lr;
				verts[2] = mrt;
				verts[3] = mlt;
				quads[0] = 0; quads[1] = 1; quads[2] = 2; quads[3] = 3;
				edges[0] = 0; edges[1] = 3; edges[2] = 1; edges[3] = 2;
				
				// Vertex set i lies i/(n-1) of the way along the back lines ll-mlb and lr-mrb and
				// the nosing lines mlt-ul and mrt-ur; at i = n-1 they reach mlb, mrb, ur and ul.
				double delta = 1.0/(n-1);
				
				for (int i=1, iv=4, iq=4, il2=0; i<n; i++, iv=iv+4, iq=iq+8)
				{
					double frac = i*delta;
					verts[iv] = Util3D.linesegPoint(ll, mlb, frac);
					verts[iv+1] = Util3D.linesegPoint(lr, mrb, frac);
					verts[iv+2] = Util3D.linesegPoint(mrt, ur, frac);
					verts[iv+3] = Util3D.linesegPoint(mlt, ul, frac);
					// Tread from the previous riser top to this riser bottom. It is level because
					// both ends sit i steps above ll: with n=3 and l=0.2, i=1 puts both at z 0.2.
					// The second quad is this riser.
					quads[iq] = iv-1; quads[iq+1] = iv-2; quads[iq+2] = iv+1; quads[iq+3] = iv;
					quads[iq+4] = iv; quads[iq+5] = iv+1; quads[iq+6] = iv+2; quads[iq+7] = iv+3;
					edges[iq] = iv-1; edges[iq+1] = iv; edges[iq+2] = iv; edges[iq+3] = iv+3;
					edges[iq+4] = iv-2; edges[iq+5] = iv+1; edges[iq+6] = iv+1; edges[iq+7] = iv+2;
					// Step lines: the nosing at the previous riser top and the back of this tread.
					lines[il2++] = iv-2; lines[il2++] = iv-1; lines[il2++] = iv+1; lines[il2++] = iv;
				}
			}
			
			ArrayList<IGeom> children = new ArrayList<IGeom>(4);
			if (completed) children.add(new Mesh(verts, quads, (byte)3));
			if (border) children.add(new Mesh(verts, edges, (byte)1));
			if (withEdges) children.add(new Mesh(verts, lines, (byte)1));
			if (arrow) children.add(generateArrow(edge1, edge2, new Point3d[] { mlt, mrt, ur, ul }, new Point3d[] { ll, lr, mrb, mlb }));
			
			children.trimToSize();
			return GeomUtil.group(children);
		}
		
		private static double dist2d(Point3d p1, Point3d p2)
		{
			double dx = p2.x - p1.x;
			double dy = p2.y - p1.y;
			return Math.sqrt(dx*dx + dy*dy);
		}
		
		private static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] ul, Point3d[] ll)
		{
			// Chooses the quad whose first point is higher: the nosing quad when the left side
			// ascends, otherwise the back-line quad, including the flat case where both are equal.
			Point3d[] vtx = ul[0].z > ll[0].z ? ul : ll;
			return CorridorGeom.generateArrow(edge1, edge2, vtx);
		}
	}
	
	/*******************
	 * DispStairGeom
	 ******************/

	public static class DispStairGeom extends StairGeom
	{
		public final boolean edges, dirArrow;
		
		/**
		 * Copies every stair field, so only the display flags differ from g.
		 */
		public DispStairGeom(StairGeom g, boolean edges, boolean dirArrow)
		{
			super(g.edge1, g.e1t, g.edge2, g.width, g.door1Width, g.door2Width, g.dirVec, g.rise, g.run);
			this.edges = edges;
			this.dirArrow = dirArrow;
		}

		protected boolean includeEdges()
		{
			return edges;
		}

		protected boolean includeDirArrow()
		{
			return dirArrow;
		}
	}
}
