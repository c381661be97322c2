/*
 * Builds egress corridor geometry from picked points by searching the geometry locator for
 * occupiable edges near each point. Only edges whose slope to the horizontal stays within a limit
 * are kept, and they are ranked nearest first as Object arrays of occupiable, segment and t. A
 * corridor is then made in one of two ways. In the first, a beginning stretch of one edge is
 * paired with a second edge through StrutUtil. In the second, that stretch is swept away from its
 * edge by an IBoundaryGen until an ITermCriteria plane, or the nearest parallel face of another
 * room, stops it. Every helper is static and works on its inputs, sharing only the constant angle
 * and horizontal plane.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.PointGeomFinder;
import merlin.geom.StrutUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Static helpers only; the search overloads try candidates nearest first and return the first
 * corridor that succeeds, or null.
 */
public class CorridorUtil
    {
    /**
     * Default limit on an edge's angle to the horizontal. getValidStartingSegs,
     * getBeginningPointsFromSide and the width-based findCorr read it in radians, so about 0.209.
     */
    public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(12, NonSI.DEGREE_ANGLE); 
        
    
    /**
     * 
     * @param beginningEdge the edge of occup1
     * @param stairrailEdge the edge of occup2
     * @param maxEdgeAngle the largest allowed angle between the two edges
     * @return the corridor geometry, or null if none is valid
     */
    public static EgressCorridor.CorridorGeom findBoundaryCorr(IEgressOccupiable occup1,
                                                LineSeg beginningEdge,    
                                                double t1, double t2,                                                
                                                IEgressOccupiable occup2,
                                                LineSeg stairrailEdge,
                                                Double minWidth,
                                                Double maxWidth,
                                                double maxEdgeAngle,
                                                boolean legal)
        {
        // Returns null when either side is already a corridor, so a corridor is never bounded by
        // another corridor.
        if(occup1 instanceof EgressCorridor || occup2 instanceof EgressCorridor)
            return null;
        
        
        //ensure angle between the edges is good...
        double angle = Util3D.lineAngle(beginningEdge.getTangent(0, ICurve.Orient.POSITIVE, true),
                                        stairrailEdge.getTangent(0, ICurve.Orient.POSITIVE, true));
        // Compares the tangents at t = 0 of both edges. The two findCorr overloads that call this
        // also pass maxEdgeAngle to getPotentialEdgeLocs as a radian slope limit, so it is read in
        // radians.
        if(angle>maxEdgeAngle) return null;
        // Derives the strut midpoint t and width from the t1..t2 window on the beginning edge;
        // null means no strut could be formed between the edges.
        StrutUtil.StrutParam strutData = StrutUtil.calcStrutParam(beginningEdge, stairrailEdge, t1, t2, 0d, legal);
        if(strutData==null) return null;
        // The minWidth and maxWidth limits go into the geometry; both findCorr callers pass null
        // for them.
        EgressCorridor.CorridorGeom ret = new EgressCorridor.CorridorGeom(beginningEdge, strutData.midt, stairrailEdge, strutData.width, minWidth, maxWidth, null);
        // Geometry that fails its own validity check is reported as null, the same as no match.
        return ret.isValid() ? ret : null;
        }       
    

    
    /** 
     * Get a list of objects of form <code>{IEgressOccupiable, LineSeg, Double}</code>, 
     * which contains all potential edges.  The Double is the t value on the edge nearest to the point.
     * The list returned begins with the closest edge to the request
     * 
     */    
    public static Collection<Object[]> getPotentialEdgeLocs(MerlinData data, final Point3d p,  final double maxDist,
                                                            final double maxAngleToHorizRad,
                                                            final boolean legalGeomReq)
        {        
        // The finder gathers occupiables near p within maxDist; the private overload then measures
        // the exact distance to each edge.
        final PointGeomFinder finder = new PointGeomFinder(p, maxDist, IEgressOccupiable.class);
        // legalGeomReq is forwarded to the locator and controls which geometry the search may
        // return.
        data.geomLocation.getLocator().find(finder.test, finder.result, legalGeomReq);
        
        // Only the occupiables found are used; the finder's per-result values are dropped.
        return getPotentialEdgeLocs(finder.getResults().keySet(), p, maxDist, maxAngleToHorizRad);
        }
    
    /**
     * Returns {segment, t} for the nearest qualifying edge of one occupiable, dropping the
     * occupiable itself, or null when no edge lies within maxDist.
     */
    public static Object[] getPotentialEdgeLoc(IEgressOccupiable occup, Point3d p, final double maxDist, final double maxAngleToHorizRad) {
        Collection<Object[]> ret = getPotentialEdgeLocs(Arrays.asList(occup), p, maxDist, maxAngleToHorizRad);
        if(ret.isEmpty()) return null;
        Object[] first = ret.iterator().next();
        return new Object[]{first[1], first[2]};
        }
    
    /**
     * Returns {occupiable, segment, t} for every qualifying edge, nearest first; an empty input
     * gives an empty result.
     */
    private static Collection<Object[]> getPotentialEdgeLocs(Collection<? extends IEgressOccupiable> rooms, Point3d p, final double maxDist, final double maxAngleToHorizRad) {
        List<Pair<Double, Object[]>> sorted = new ArrayList<Pair<Double, Object[]>>();
        
        // Each occupiable's geometry is broken into line segments with a 0.1 tolerance, so curved
        // boundaries also produce edges.
        for(IEgressOccupiable occup : rooms)
            for(LineSeg seg : (List<LineSeg>) (List) GeomUtil.convertToLineSegs(0.1, occup.getGeom()))
                {
                // Degenerate segments, whose end points lie within 1e-6 of each other, have no
                // direction and are skipped.
                if(seg.p1.epsilonEquals(seg.p2, 1E-6)) continue;
                
                Vector3d dir = seg.getTangent(0, ICurve.Orient.POSITIVE, false);
                // Drops edges that slope against the horizontal s_stairPlane by more than the
                // limit, within a 1e-6 tolerance. With the 12 degree default, a ramp edge at 20
                // degrees is skipped.
                if(theUtil.gt(Util3D.angleWithPlane(s_stairPlane, dir, 1E-6), maxAngleToHorizRad, 1E-6)) continue;
                
                // t is measured along seg.p1 + t*dir; linePoint below uses the same dir, so near
                // is the matching point on the segment.
                double t = Inter3D.nearestTOnLine(seg.p1, dir, p);
                t = Util.clampTIfValid(t, 0, 1, 1E-6);
                // When the nearest t cannot be clamped into 0..1, the edge is not reachable from p
                // and is dropped.
                if(Double.isNaN(t)) continue;
                Point3d near = Util3D.linePoint(seg.p1, dir, t);
                double dist = near.distance(p);
                // The distance test is strict, so an edge exactly maxDist away is excluded.
                if(dist < maxDist)
                    sorted.add(new Pair<Double, Object[]>(dist, new Object[]{occup, seg, t}));
                }
        
        // Sorts by distance ascending. Collections.sort is stable, so edges at equal distance keep
        // their order of discovery; for example, distances 0.3, 0.1 and 0.1 come back as the two
        // 0.1 edges first, in their original order.
        Collections.sort(sorted, (Pair<Double, Object[]> p1, Pair<Double, Object[]> p2) -> p1.v1.compareTo(p2.v1));
        // Strips the distances and keeps only the Object arrays.
        return theUtil.map(sorted, (Pair<Double, Object[]> p3) -> p3.v2);
        }
    
    
    /**
     * Supplies the plane that ends a corridor. None of the implementations below read exitverts;
     * the plane is placed from entverts and dir, or is fixed.
     */
    public static interface ITermCriteria {
        /** 
         * Returns the plane at which the corridor ends.
         *
         * @param dir is the current direction being progressed
         */ 
        public Plane3d getTermPlane(Point3d entverts, Point3d exitverts, Vector3d dir);
        }
    
    /**
     * Ends a corridor at a fixed plane and ignores all arguments; findBoundaryCorr uses it to test
     * each face polygon of a nearby room.
     */
    public static class CustomTermCrit implements ITermCriteria {
        public final Plane3d d_plane;
        
        public CustomTermCrit(Plane3d plane) {d_plane = plane;}
         

        @Override
        public boolean equals(Object obj)
            {
            // Two instances are equal when their planes are equal.
            return (obj instanceof CustomTermCrit) && d_plane.equals(((CustomTermCrit) obj).d_plane);
            }
        
        
        @Override
        public Plane3d getTermPlane(Point3d entverts, Point3d exitverts, Vector3d dir)
            {
            return d_plane;
            }
        }
    
    
    /**
     * Ends a corridor at a horizontal plane d_rise above or below the entry point.
     */
    public static class RiseTermCrit implements ITermCriteria {
        public final double d_rise;
        
        public RiseTermCrit(double rise) {
            // The assert only runs when assertions are enabled; otherwise a non-positive rise is
            // accepted.
            assert rise > 0;
            d_rise = rise;
            }

        @Override
        public boolean equals(Object obj)
            {
            return (obj instanceof RiseTermCrit) && d_rise == ((RiseTermCrit) obj).d_rise;
            }

        
        @Override    
        public Plane3d getTermPlane(Point3d entverts, Point3d exitverts, Vector3d dir)
            {
            // Despite its name, rise holds the target height. For example, with entverts.z = 2,
            // d_rise = 3 and a descending dir (z < 0), it is -1. A dir with z = 0 counts as
            // ascending.
            double rise = dir.z < 0 ? entverts.z - d_rise : entverts.z + d_rise;
            // With coefficients (0, 0, 1, -rise), the plane is z = rise, in the same form as
            // s_stairPlane (0, 0, 1, 0), which is z = 0.
            return new Plane3d(0, 0, 1, -rise);
            }
        }
    
    /**
     * Ends a corridor at a plane perpendicular to the travel direction, d_maxLength along it from
     * the entry point.
     */
    public static class LengthTermCrit implements ITermCriteria {
        public final double d_maxLength;
        
        public LengthTermCrit(double maxLength) {
            assert maxLength > 0;
            d_maxLength = maxLength;
            }
        
        @Override
        public boolean equals(Object obj)
            {
            return (obj instanceof LengthTermCrit) && d_maxLength == ((LengthTermCrit) obj).d_maxLength;
            }

        
        
        @Override
        public Plane3d getTermPlane(Point3d entverts, Point3d exitverts, Vector3d dir)
            {
            Vector3d maxdir = new Vector3d(dir);
            maxdir.normalize();
            // For example, entverts (0,0,0), dir (3,0,4) and d_maxLength 10 give maxdir
            // (0.6,0,0.8) and a plane point at (6,0,8); the plane's normal is maxdir.
            Point3d termplanept = Util3D.add(entverts, Util3D.scale(maxdir, d_maxLength));
            Plane3d ret = new Plane3d(maxdir, termplanept);
            return ret;
            }
        }
    
    
    /**
     * Ends a corridor at a vertical plane d_maxRun away horizontally, so the slope of dir does not
     * change the run.
     */
    public static class RunTermCrit implements ITermCriteria {
        public final double d_maxRun;
        
        public RunTermCrit(double maxRun) {
            assert maxRun > 0;
            d_maxRun = maxRun;
            }
        
        @Override
        public boolean equals(Object obj)
            {
            return (obj instanceof RunTermCrit) && d_maxRun == ((RunTermCrit) obj).d_maxRun;
            }

        
        @Override
        public Plane3d getTermPlane(Point3d entverts, Point3d exitverts, Vector3d dir)
            {
            // Only the horizontal part of dir is used. For example, dir (3,4,1) with d_maxRun 5
            // gives horizdir (0.6,0.8,0) and a plane point at entverts + (3,4,0).
            Vector3d horizdir = new Vector3d(dir.x, dir.y, 0);
            horizdir.normalize();            
            Point3d termplanept = Util3D.add(entverts, Util3D.scale(horizdir, d_maxRun));
            Plane3d ret = new Plane3d(horizdir, termplanept);
            return ret;
            }
        }
    
    
    /**
     * Turns a fitted stretch b..f of an edge into the four corners of a corridor face that ends at
     * the plane from an ITermCriteria.
     */
    public static interface IBoundaryGen {        
        /**
         * Calculates and return the boundaries of a corridor
         * 
         * @param seg
         * @param b begin of valid length along seg
         * @param f end of valid length along seg
         * @param term
         * @return the points that represent the corridor bounds, or null if invalid.
         */
        public Point3d[] getBoundary(final LineSeg seg, final Point3d b, final Point3d f,
                                                      final ITermCriteria term);
        }
    
    /**
     * Uses a direction with a given slope away from the segment,
     * then intersects it with the termination plane.
     * The slope is delta_z over the horizontal length.
     */
    public static class SlopedBoundaryGen implements IBoundaryGen {
        /**
         * Rise per unit of horizontal travel away from the segment.
         */
        private final double d_slope;
        
        public SlopedBoundaryGen(double slope) {
            d_slope = slope;
            }
        
        /**
         * Returns {f, b, b2, f2}, where b2 and f2 are where rays from b and f along the sloped
         * direction meet the termination plane. findBoundaryCorr relies on this order, reading
         * index 3 and index 2 as the far edge.
         */
        public Point3d[] getBoundary(final LineSeg seg, final Point3d b, final Point3d f, 
                                     final ITermCriteria term)
            {            
            Vector3d dir = getDir(seg);
            // b is passed as entverts, so the distance-based criteria measure from b.
            Plane3d range = term.getTermPlane(b, f, dir);
            
            Vector3d test = Util3D.vector(seg.p1, seg.p2);
            // Returns null unless the end plane is parallel to the segment, so the far edge stays
            // parallel to the beginning edge and the face is a four-sided strip.
            if(!Util3D.areParallel(range, test, 1E-6)) return null;
            
            Point3d b2 = Inter3D.rayPlaneIntersection(b, dir, range, 1E-6); 
            Point3d f2 = Inter3D.rayPlaneIntersection(f, dir, range, 1E-6);                 
            // If either ray misses the plane within 1e-6, no corridor is formed.
            if(b2==null || f2==null) return null;
            return new Point3d[]{f, b, b2, f2};
            }
        
        
        /** returns the horizontal normal of seg, with its z set to the slope */
        private Vector3d getDir(LineSeg seg)
            {
            // Only the x and y parts of the segment are used, so the z component of the segment is
            // ignored.
            Vector3d horStairVec = Util3D.vector(seg.p1, seg.p2);            
            // Rotating (x, y) to (y, -x) turns the segment direction a quarter turn clockwise seen
            // from above. For example, a segment from (0,0,0) to (2,0,0) gives (0,-2,0), which
            // normalizes to (0,-1,0).
            Vector3d vecToTopStair = new Vector3d(horStairVec.y, -horStairVec.x, 0);
            vecToTopStair.normalize();
            // Setting z after normalizing keeps the horizontal part at unit length, so z equals
            // the slope per unit horizontal run and the vector is no longer unit length.
            vecToTopStair.z = d_slope;
            return vecToTopStair;
            }       
        } 
    
    /**
     * The angle is read in radians, so any angle unit works. For example, 30 degrees gives a slope
     * of tan(0.5236), about 0.577.
     */
    public static IBoundaryGen getSlopedBoundaryGenDeg(UnitDouble angle)
        {
        double slope = Math.tan(angle.getValue(SI.RADIAN));
        return new SlopedBoundaryGen(slope);
        }
    
    
    /**
     * Gets the edges near both points.
     * The list of objects is of the format
     * element 0 is the IEgressOccupiable, element 1 is the LineSeg, element 2 is the t of p1, element 3 is the t of p2
     */ 
    public static Collection<Object[]> getValidStartingSegs(MerlinData data, 
                                                            Point3d p1, Point3d p2,
                                                            double maxDistToEdge,
                                                            boolean legalGeomReq)
        {
        // The slope limit here is fixed at DEF_MAX_EDGE_ANGLE rather than taken from the caller.
        final double maxAngleToHorizRad = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        
        //Get the list of all potential edges near the two points ...
        Collection<Object[]> near1 = getPotentialEdgeLocs(data, p1, maxDistToEdge, maxAngleToHorizRad, legalGeomReq);
        // Returns at once when p1 has no nearby edge, so the search around p2 is skipped.
        if(near1.isEmpty()) return Collections.EMPTY_LIST;
        Collection<Object[]> near2 = getPotentialEdgeLocs(data, p2, maxDistToEdge, maxAngleToHorizRad, legalGeomReq);
        if(near2.isEmpty()) return Collections.EMPTY_LIST;
        
        //get the edges that belong to both
        Collection<Object[]> potEdges = new ArrayList();
        // Tries every pairing of the two lists, so the work grows with the product of their sizes.
        for(Object[] info1 : near1)
            {
            for(Object[] info2 : near2)
                {
                LineSeg edge1 = (LineSeg) info1[1];
                LineSeg edge2 = (LineSeg) info2[1];
                // An edge is kept only when the same occupiable, compared by identity, and an
                // equal segment appear near both points.
                if(info1[0]!=info2[0] || !edge1.equals(edge2, false)) continue;
                
                
                // t values come from projecting p1 and p2 onto the edge, not from the clamped t
                // values in the lists. They are not reordered, so element 2 can exceed element 3
                // when p2 comes first along the edge; findBoundaryCorr takes their midpoint and
                // absolute difference, so the order does not matter there.
                final double t1min = edge1.getT(p1);
                final double t1max = edge1.getT(p2);
                potEdges.add(new Object[]{info1[0], info1[1], t1min, t1max});
                }
            }
        
        return potEdges;
        }
    
    /**
     * The horizontal plane z = 0, the reference for each edge's slope test.
     */
    private static final Plane3d s_stairPlane = new Plane3d(0, 0, 1, 0);
    /**
     * World-to-local and local-to-world transforms for that plane, built once when the class is
     * loaded.
     */
    private static final Matrix4d stairPlaneWLXform = Geometry.getWorldToLocalXform(s_stairPlane);
    private static final Matrix4d stairPlaneLWXform = Geometry.getLocalToWorldXform(s_stairPlane);
    
    
                
    /**
     * Finds the beginning stair, given the knowledge that the beginning, top-most edge is given by seg.
     * The beginning stair's midpoint is at t = mid, and its width is width.
     */
    public static Point3d[] getBeginningStairPointsFromMid(LineSeg seg, double mid, double width, boolean legalGeomReq, double stairFitEps, final double uniqueness)
        {   
        // Converts the half-width into a t offset. For example, a segment of length 10, width 4
        // and mid 0.5 give an offset of 0.2 and a window of 0.3..0.7.
        final double tWindowSize = 0.5 * width / seg.length(); 
        final double tmin2 = mid - tWindowSize;
        final double tmax2 = mid + tWindowSize;
        
        // Geometry.getEdgeSegment returns the fitted t values, or null when the fit fails.
        double[] t = Geometry.getEdgeSegment(seg, tmin2, tmax2, stairFitEps, uniqueness, 0d, legalGeomReq);
        return getPoints(seg, t);        
        }
    
    
    
    /**
     * Fits a stretch of the given width that starts at tmin. For example, tmin 0.1 on a segment of
     * length 8 with width 2 asks for 0.1..0.35.
     */
    private static Point3d[] getBeginningStairPointsFromSide(final LineSeg seg, final double tmin, final double width, final boolean legalGeomReq)
        {
        double stairFitEps = 0, uniqueness = 1;
        double[] t = Geometry.getEdgeSegment(seg, tmin, tmin + width/seg.length(), stairFitEps, uniqueness, 0d, legalGeomReq);
                
        return getPoints(seg, t);
        }
    
    
    /**
     * Maps each t to a point on seg, so the result has as many points as t has values; a null t
     * passes through as null.
     */
    private static Point3d[] getPoints(final LineSeg seg, final double[] t)
        {
        if(t==null) return null;
        Point3d[] stairEdges = new Point3d[t.length];
        for(int i=0; i<t.length; ++i)
            {
            stairEdges[i] = seg.evaluate(t[i]);
            }
        return stairEdges;
        }   
    
        
    /** look for the first beginning stair edge from the point, until a good one is found. .. */
    public static Point3d[] getBeginningPointsFromSide(MerlinData data, Point3d p, double width, boolean legalGeomReq, boolean legalSearchReq)
        {        
        //Get the list of all potential edges at the point ...
        final double maxDist = 1E-6, maxAngle = DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
        // Because maxDist is 1e-6, p must lie on an edge. legalSearchReq controls the locator
        // search, while legalGeomReq controls the edge fit.
        for(Object[] info : getPotentialEdgeLocs(data, p, maxDist, maxAngle, legalSearchReq))
            {
            Point3d[] beginningStairPts = getBeginningStairPointsFromSide((LineSeg) info[1], (Double) info[2], width, legalGeomReq);
            // Edges are tried nearest first, and the first successful fit is returned.
            if(beginningStairPts!=null) return beginningStairPts;            
            }
        return null;         
        }
    
   
    
    
    /**
     * Tries each edge near p, starting a corridor of the given width at the nearest point on the edge.
     */
    public static SearchResult findCorr(MerlinData data, Point3d p, UnitDouble width, double maxDist,
                                        ITermCriteria term, IBoundaryGen gen, boolean legalGeomReq)
        {
        // Uses the default 12 degree slope limit; no nearby edge means no corridor.
        final Collection<Object[]> potBeginEdges = getPotentialEdgeLocs(data, p, maxDist, DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), legalGeomReq);
        if(potBeginEdges.isEmpty()) return null;
        
        // Converting to Geometry.LENGTH_UNIT keeps the width in the same unit as the segment
        // lengths used in the next division.
        final double len = width.getValue(Geometry.LENGTH_UNIT);
        for(Object[] beginPots : potBeginEdges)
            {
            final LineSeg beginningEdge = (LineSeg) beginPots[1];
            // Expresses the width as a t span. For example, a width of 2 on an edge of length 8
            // gives 0.25, so a nearest t of 0.6 asks for 0.6..0.85.
            final double edgeAlongWidth = len/beginningEdge.length();
            final double mint = (Double) beginPots[2];
            
            // legalEdgeReq is true here, while the two-point overload passes false.
            final SearchResult ret = findBoundaryCorr(data, (IEgressOccupiable) beginPots[0], beginningEdge, mint, mint + edgeAlongWidth,
                                                      term, gen, true, legalGeomReq);
            // The first edge that yields a corridor wins; later, farther edges are not tried.
            if(ret!=null) return ret;
            }
        return null;
        }
    
    
    /**
     * Tries each edge that lies near both p1 and p2, using the part of the edge between them.
     */
    public static SearchResult findCorr(MerlinData data, Point3d p1, Point3d p2, double maxDistToEdge,
                                        ITermCriteria term, IBoundaryGen gen, boolean legalGeomReq)
        {
        // Only edges lying near both points are used, and the stretch between the two projected
        // points is the beginning of the corridor.
        final Collection<Object[]> potBeginEdges = getValidStartingSegs(data, p1, p2, maxDistToEdge, legalGeomReq);
        if(potBeginEdges.isEmpty()) return null;
        
        for(Object[] beginPots : potBeginEdges)
            {
            // Each entry already holds the t values of p1 and p2, so no width conversion is
            // needed.
            final SearchResult ret = findBoundaryCorr(data, (IEgressOccupiable) beginPots[0], (LineSeg) beginPots[1],
                                                      (Double) beginPots[2], (Double) beginPots[3],
                                                      term, gen, false, legalGeomReq);
            if(ret!=null) return ret;
            }
        return null;
        }
    
    
    /**
     * 
     * @param maxEdgeAngle the largest allowed edge angle
     * @param maxRailDist the largest distance from a point to its edge
     * @return 
     */
    public static SearchResult findCorr(MerlinData data, Point3d p1, Point3d p2,
                                        Point3d p3,
                                        double maxEdgeAngle,
                                        double maxRailDist, 
                                        boolean legalGeomReq, boolean legalSearchReq)
        {        
        // ****************************************************************************************
        // get the valid segs to determine the first beginningEdge...
        // ****************************************************************************************
        final Collection<Object[]> potBeginEdges = getValidStartingSegs(data, p1, p2, maxRailDist, legalSearchReq);
        // The beginning edge must lie near both p1 and p2, under the fixed default slope limit.
        if(potBeginEdges.isEmpty()) return null;              
        
        // ****************************************************************************************
        // Get the list of all potential edges near the third point ...
        // ****************************************************************************************
        final Collection<Object[]> potRailEdges = getPotentialEdgeLocs(data, p3, maxRailDist, maxEdgeAngle, legalSearchReq);
        // maxRailDist bounds both searches, while maxEdgeAngle sets the slope limit only for the
        // edges near p3.
        if(potRailEdges.isEmpty()) return null;        
        
        
        // Beginning edges form the outer loop, so each beginning edge is paired with every rail
        // edge, nearest rail first, before the next beginning edge is tried.
        for(Object[] beginPots : potBeginEdges)
            for(Object[] railPots : potRailEdges)
                {
                IEgressOccupiable obj1 = (IEgressOccupiable) beginPots[0]; 
                LineSeg beginningEdge = (LineSeg) beginPots[1];
                double t1 = (Double) beginPots[2];
                double t2 = (Double) beginPots[3];
                
                IEgressOccupiable obj2 = (IEgressOccupiable) railPots[0];
                LineSeg stairrailEdge = (LineSeg) railPots[1];
                
                // No width limits are passed; the strut fit alone sets the width.
                EgressCorridor.CorridorGeom corr = findBoundaryCorr(obj1, beginningEdge, t1, t2, obj2, stairrailEdge, null, null, maxEdgeAngle, legalGeomReq);
                // Returns both owning occupiables together with the first valid geometry.
                if(corr!=null) return new SearchResult(corr, obj1, obj2);
                }
        
        return null;
        }
    
    
    /**
     * 
     * @param dist the width along the beginning edge
     * @param maxEdgeAngle the largest allowed edge angle
     * @param maxDistFromStairToRail the largest distance from a point to its edge
     * @return 
     */
    public static SearchResult findCorr(MerlinData data, Point3d beginningEdgeP, Point3d stairrailEdgeP, final UnitDouble dist,
                                        final double maxEdgeAngle,
                                        final double maxDistFromStairToRail,  
                                        final boolean legalGeomReq, final boolean legalSearchReq)
        {        
        // Both point searches use maxDistFromStairToRail as the distance limit and maxEdgeAngle as
        // the slope limit.
        final Collection<Object[]> potBeginEdges = getPotentialEdgeLocs(data, beginningEdgeP, maxDistFromStairToRail, maxEdgeAngle, legalSearchReq);
        if(potBeginEdges.isEmpty()) return null;
        
        
        Collection<Object[]> potRailEdges = getPotentialEdgeLocs(data, stairrailEdgeP, maxDistFromStairToRail, maxEdgeAngle, legalSearchReq);
        if(potRailEdges.isEmpty()) return null;
        
        for(Object[] beginPots : potBeginEdges)
            {
            for(Object[] railPots : potRailEdges)
                {
                final IEgressOccupiable occup1 = (IEgressOccupiable) beginPots[0]; 
                final LineSeg beginningEdge = (LineSeg) beginPots[1];
                final double edgeLenAlongEdge = dist.getValue(Geometry.LENGTH_UNIT);
                // Turns dist into a t span from the nearest t of the beginning point. For example,
                // dist 3 on an edge of length 12 gives 0.25.
                final double edgeAlongWidth = edgeLenAlongEdge/beginningEdge.length();
                final double min = (Double) beginPots[2];
                
        
                final IEgressOccupiable occup2 = (IEgressOccupiable) railPots[0];
                final LineSeg stairrailEdge = (LineSeg) railPots[1];
                
                // The beginning stretch runs from the nearest t forward by the span, and the rail
                // edge is paired through the strut fit.
                final EgressCorridor.CorridorGeom corr = findBoundaryCorr(occup1, beginningEdge, min, min + edgeAlongWidth, occup2, stairrailEdge, null, null, maxEdgeAngle, legalGeomReq);
                // Rail edges are tried in the inner loop, nearest first, and the first valid pair
                // is returned.
                if(corr!=null) return new SearchResult(corr, occup1, occup2);
                }
            }
        return null;
        }
    
    
    /** 
     * room1 owns the beginning edge, room2 owns the other edge (may be null)
     */
    public static class SearchResult {
        /**
         * Corridor geometry found by a search.
         */
        public final EgressCorridor.CorridorGeom geom;
        /**
         * Occupiable that owns the beginning edge.
         */
        public final IEgressOccupiable room1;
        /**
         * Occupiable that owns the far edge; findBoundaryCorr leaves it null when the corridor
         * ends at the termination plane.
         */
        public final IEgressOccupiable room2;
        
        public SearchResult(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
            this.geom = geom;
            this.room1 = room1;
            this.room2 = room2;
            }
        }
    
    /**
     * The beginningEdge is the beginning face of the corridor...
     * The corridor ends at the termination plane of term, or earlier where it meets another room.
     */    
    public static SearchResult findBoundaryCorr(final MerlinData data,
                                                 final IEgressOccupiable occup1,
                                                 final LineSeg beginningEdge,
                                                 final double bmin, final double bmax,
                                                 ITermCriteria term,
                                                 IBoundaryGen gen,
                                                 boolean legalEdgeReq, boolean legalGeomReq)    
        {
        // Refits around the midpoint of bmin and bmax with width |bmin - bmax| times the length,
        // so their order does not matter. For example, 0.2 and 0.6 on length 10 give mid 0.4 and
        // width 4, which maps back to a window of 0.2..0.6.
        final Point3d[] bounds = getBeginningStairPointsFromMid(beginningEdge, (bmin + bmax)*0.5, Math.abs(bmin - bmax) * beginningEdge.length(), legalEdgeReq, 0, 1);
        
        // The fit can fail, for example when no stretch of the requested width can be fitted on
        // the edge.
        if(bounds==null) return null;
        // poly is {bounds[1], bounds[0], far point of bounds[0], far point of bounds[1]}, with its
        // far edge on the termination plane.
        Point3d[] poly = gen.getBoundary(beginningEdge, bounds[0], bounds[1], term);
        if(poly==null) return null;        
        
        
        // ****************************************************************************************
         // Now check for intersection with some other room 
         // ****************************************************************************************
        double minLen = poly[0].distanceSquared(poly[3]);
        // Stays null unless some room face cuts the corridor short of the termination plane.
        IEgressOccupiable closestOccup = null;
        // The default far edge is the one on the termination plane, running from index 3 to index
        // 2.
        LineSeg stairrailEdge = new LineSeg(poly[3], poly[2]);
        // Candidate rooms are those whose bounding boxes meet the full-length corridor face.
        for(final IEgressOccupiable occup2 : getPotentialTouchingRooms(data, poly, legalGeomReq))
            {
            // Faces of the room that owns the beginning edge are ignored by identity, so the
            // corridor is not cut off by its own room.
            if(occup2==occup1) continue;
            
            final List<IFace> faces = (List<IFace>) (List) GeomUtil.explode(occup2.getGeom(), IFace.class); 
            for(IFace face : faces)
                {
                final List<IPolygon> polys;
                // Non-polygon faces are triangulated with a 0.1 tolerance so that each piece has a
                // single plane.
                if(face instanceof IPolygon) polys = Arrays.asList((IPolygon) face);
                else polys = (List<IPolygon>) (List) GeomUtil.getTriangles(0.1, face);
                
                for(IPolygon testPoly : polys)
                    {
                    Plane3d testPlane = testPoly.getPlane();
                    // Each polygon's plane is tried as the end of the corridor with the same
                    // generator and stretch.
                    ITermCriteria crit = new CustomTermCrit(testPlane);

                    Point3d[] testBounds = gen.getBoundary(beginningEdge, bounds[0], bounds[1], crit);
                    // A null here means the plane is not parallel to the beginning edge or the
                    // rays miss it, so only parallel faces can cut the corridor.
                    if(testBounds==null) continue;
                    // Following the {f, b, b2, f2} order, b is the near corner f, e is its far
                    // corner, and d is the far corner of the other side.
                    final Point3d b = testBounds[0];
                    final Point3d e = testBounds[3];
                    final Point3d d = testBounds[2];

                    // The polygon counts only when IPolygon.classify reports positive for at least
                    // one of the two far corners.
                    if(! (testPoly.classify(d, 1E-6).positive || testPoly.classify(e, 1E-6).positive)) continue;
                    
                    // The squared length of the side from the near corner to its far corner is
                    // compared against the squared length so far.
                    double newTestLen = b.distanceSquared(e);
                    // A face must lie beyond 1e-6 in squared length, which rejects planes through
                    // the beginning edge, and at least as close as the best so far. For example,
                    // if the end plane is 5 away (25), a face at 3 (9) replaces it and a later one
                    // at 4 (16) does not.
                    if(newTestLen > 1E-6 && theUtil.le(newTestLen, minLen, 1E-6))
                        {
                        closestOccup = occup2;
                        minLen = newTestLen;
                        stairrailEdge = new LineSeg(e, d);
                        }
                    }
                }
        
            }   
        
        if(stairrailEdge!=null)
            {
            // Width and center come from the fitted points, not from bmin and bmax. For example,
            // points at t 0.2 and 0.6 on a straight edge of length 10 give width 4 and center t
            // 0.4.
            final double length = bounds[0].distance(bounds[1]);
            final Point3d centerBottom = Util3D.getMidPoint(bounds[0], bounds[1]); 
            final double tBottomMiddle = Util3D.tOnLineSeg(beginningEdge.p1, beginningEdge.p2, centerBottom);
 
            // No width limits are passed, and room2 is null when no other room cut the corridor.
            return new SearchResult(new EgressCorridor.CorridorGeom(beginningEdge, tBottomMiddle, stairrailEdge, length, null, null, null), occup1, closestOccup);            
            }
        
        return null;        
        }
           
        
    /**
     * Returns the occups (other than corridors) whose bounds intersect the face given by maxStairPoints
     */
    private static Collection<IEgressOccupiable> getPotentialTouchingRooms(MerlinData data, final Point3d[] maxStairPoints, boolean legalGeomReq)
        {
        // Collects each reported occupiable for the caller.
        final Set<IEgressOccupiable> rooms = new LinkedIdentityHashSet();
        // Reports only INTERSECTS or OUTSIDE, based on whether a box meets the face polygon within
        // 1e-6.
        ITest test = new ITest<AABox>() {
            public Containment test(AABox ref)
                {                
                return Inter3D.faceAABoxIsect(1E-6, ref, maxStairPoints) ? 
                       Containment.INTERSECTS : Containment.OUTSIDE;
                }
            };
        // Ignores the containment value and skips corridors, so only other occupiables are
        // collected.
        IResult result = new IResult<IDisplayableGeomSrc>()  {            
            public void mark(IDisplayableGeomSrc val, Containment cNotUsed)
                {
                if((val instanceof IEgressOccupiable) && !(val instanceof EgressCorridor)) rooms.add((IEgressOccupiable) val);
                }
            };
           
        // legalGeomReq is forwarded so the locator limits which geometry it reports.
        data.geomLocation.getLocator().find(test, result, legalGeomReq);
        return rooms;
        }
    
    }
