/*
 * Places new egress occupants (EgressAgent objects) on the faces of a set of geometry models. It
 * also offers static helpers that hand out names, behaviors and room-filtered profiles to agents.
 * The constructor triangulates every face once. generate() then either draws random points
 * weighted by triangle area, or lays a triangular grid over each face and retries the grid at
 * denser spacings until the requested count fits. Both strategies send candidates through
 * testLocation() and addOccupant(), which reject points outside a room, points overlapping walls
 * and points failing the profile's room filter; unless OPT_OVERLAP is set, they also reject points
 * overlapping other agents. Accepted agents accumulate in d_agents across generate() calls until
 * reset(); finalizeData() names and returns them, and distributeAgents() inserts them into the
 * data as one undoable group.
 */
package merlin.actions;

import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccNameGen;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.IUrn;
import merlin.data.stat.IUrnSampler;
import merlin.data.stat.Urn;
import merlin.data.stat.UrnUtil;
import merlin.geom.AgentOverlapDetector;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

/**
 * Holds the triangulated occupiable area and the agents placed so far; one instance serves
 * repeated generate() calls, each adding to the same agent map.
 */
public class OccGenerator
{
    // Fixed seeds for the behavior and profile samplers.
    public static final long BEHAVIOR_SEED = -37831743867739398L;
    /**
     * Both samplers are rebuilt from these seeds at the start of every placement pass, so each
     * pass draws the same profile and behavior sequence from its beginning.
     */
    public static final long PROFILE_SEED = -6149906044434231366L;
    
    /**
     * Bit checked with test(); when set, agent-to-agent overlap checks are skipped and the uniform
     * grid may shrink far below touching-circle spacing.
     */
    public static final int OPT_OVERLAP = 0x00000001; // allows occupant overlap
    
    // Default maximum search time.
    public static final UnitDouble DEF_SEARCH_TIMEOUT =
        new UnitDouble(0.125, SI.SECOND);
    
    // Default maximum search tries.
    public static final int DEF_MAX_NUM_TRIES = 200;
    
    /**
     * Supplies the occupant location search and the name generator.
     */
    private final MerlinData d_data;
    /**
     * Drives triangle choice and point sampling in the random strategy; the uniform strategy
     * shuffles with its own unseeded Random instead.
     */
    private final Random d_rgen;
    private final Collection<Model> d_pgeoms;
    /**
     * Largest occupant diameter in Geometry.LENGTH_UNIT; every occupant is treated as a circle of
     * this diameter for spacing, location search and overlap tests.
     */
    private final double d_maxDiam;
    private final long d_searchTimeoutMS;
    /**
     * Limit on consecutive failed placements in the random strategy before it gives up.
     */
    private final int d_maxNumTries;
    private final IUrn<OccProfile> d_profiles;
    private final IUrn<Behavior> d_behaviors;
    /**
     * Triangles of every face of every model, in model then face order; the random strategy's
     * cumulative area table follows this order.
     */
    private final List<Tri> d_tris;
    /**
     * Sum of all triangle areas, the denominator for area fractions and for the uniform strategy's
     * target area per agent.
     */
    private final double d_totalArea;
    /**
     * Keyed by location so one spot is never filled twice, and kept in insertion order. It is not
     * final because the uniform strategy replaces it with the map from its chosen pass.
     */
    private Map<OccLocation,EgressAgent> d_agents;

    /**
     * Unit-bearing arguments are converted to plain doubles once here: maxDiam into
     * Geometry.LENGTH_UNIT and the timeout into milliseconds.
     */
    public OccGenerator(MerlinData data, Random rgen,
        Collection<Model> pgeoms, UnitDouble maxDiam, UnitDouble searchTimeout,
        int maxNumTries, IUrn<OccProfile> profiles, IUrn<Behavior> behaviors)
    {
        d_data = data;
        d_rgen = rgen;
        d_pgeoms = pgeoms;
        d_maxDiam = maxDiam.getValue(Geometry.LENGTH_UNIT);
        d_searchTimeoutMS =
            (long)searchTimeout.getValue(SI.MILLI(SI.SECOND));
        d_maxNumTries = maxNumTries;
        d_behaviors = behaviors;
        d_profiles = profiles;
        
        // Update tris.
        List<Tri> tris = new ArrayList<Tri>();
        // Accumulates each face's triangle area; a face with no triangles contributes zero.
        double totalArea = 0.0;
        for(Model pgeom : d_pgeoms)
        {
            // The raw-type double cast lets the faces collection be iterated as Face.
            for(Face face : (Collection<Face>)(Collection)pgeom.getFaces())
            {
                TriSet triSet = getTris(face);
                totalArea += triSet.area;
                tris.addAll(triSet.tris);
            }
        }
        d_tris = tris;
        d_totalArea = totalArea;
        
        // Starts empty; agents accumulate here across generate() calls.
        d_agents = new LinkedHashMap<OccLocation,EgressAgent>();
    }
    
    public double getTotalArea() { return d_totalArea; }
    
    /**
     * Returns one model per occupiable, in iteration order, keeping duplicates; a model listed
     * twice would be triangulated and sampled twice by the constructor.
     */
    public static Collection<Model> getModels(
        Collection<? extends IEgressOccupiable> occupiables)
    {
        List<Model> models =
            new ArrayList<Model>(occupiables.size());
        for(IEgressOccupiable occupiable : occupiables)
        {
            models.add(occupiable.getModel());
        }
        return models;
    }
    
    /**
     * Result pair of getTris(): the triangles of one face and their summed area.
     */
    private static class TriSet
    {
        public List<Tri> tris = new ArrayList<Tri>();
        public double area = 0.0;
    }
    
    /** 
     * Convenience function for getting the Tri objects for
     * sampling from the Face.
     */
    private static TriSet getTris(Face face)
    {
        // The loop steps by three because the triangulation's tris array holds three vertex
        // indices per triangle.
        TriSet ts = new TriSet();
        final Plane3d plane = face.plane;
        Triangulation tri = face.triangulate(0.0);
        for(int triIndex = 0; triIndex < tri.tris.length; triIndex += 3)
        {
            Tri trio = new Tri(plane, tri, triIndex);
            ts.tris.add(trio);
            ts.area += trio.area;
        }
        return ts;
    }
    
    /** Assigns a generated name to each agent. */
    private static void distributeNames(
        Collection<EgressAgent> agents, IOccNameGen nameGen)
    {
        // No name is requested from the generator when there are no agents.
        if(agents.isEmpty()) { return; }
        
        for(EgressAgent agent : agents)
        { agent.setName(nameGen.nextName(false)); }
    }
    
    /**
     * Drops all agents placed so far; the triangles and total area from construction stay.
     */
    public void reset()
    {
        d_agents.clear();
    }
    
    /**
     * Generates numAgents new agents.
     * 
     * If options is 0, then the agents will be distributed
     * uniformly.  Otherwise they are distributed randomly.
     * 
     * Whether or not the specified number were added is returned.
     */
    public boolean generate(int numAgents,
        int options, int allowOverlap)
    {
        // Zero is a trivially met request, and returning here also keeps the uniform strategy from
        // dividing the total area by zero.
        if(numAgents == 0) { return true; }
        
        // With no geometry there is nothing to sample, so any nonzero request fails.
        if(d_pgeoms.isEmpty() || d_tris.isEmpty()) { return false; }
        
        final int originalNumOcc = d_agents.size();
        
        // options selects the strategy; allowOverlap is passed on as the option bits that test()
        // checks for OPT_OVERLAP.
        if(options == 0/*uniform*/) { populateUniformly(numAgents, allowOverlap); }
        else { populateRandomly(numAgents, allowOverlap); }
        final int numAdded = d_agents.size() - originalNumOcc;
        // Only an exact match counts as success; a pass that stops short returns false, but the
        // agents it did place stay in d_agents.
        return numAdded == numAgents;
    }
    
    public int getNumOccupants() { return d_agents.size(); }
    
    /**
     * Every agent is renamed by the data's name generator in map order, replacing the placeholder
     * name from addOccupant. The returned collection is a live view of the agent map rather than a
     * snapshot.
     */
    public Collection<EgressAgent> finalizeData()
    {
        // Assign names to each and every agent.
        distributeNames(d_agents.values(), d_data.occNameGen);
        
        return d_agents.values();
    }
    
    // ---- Strategies for populating ----
    
    /** Places agents at random points, picking triangles weighted by area. */
    private void populateRandomly(int maxNumAgents, int options)
    {
        if(d_tris.size() == 0) { return; }
        
        // Map each tri to a parameter in [0,1] by cumulative area.
        TriChoice[] tc = new TriChoice[d_tris.size()];
        {
            // Each entry stores the fraction of total area that comes before its triangle, so
            // entries start at 0 and rise in d_tris order, and each triangle owns the span up to
            // the next entry. Example: areas 1, 2 and 1 (total 4) give positions 0, 0.25 and 0.75.
            double totalArea = 0.0;
            for(int i = 0; i < d_tris.size(); ++i)
            {
                Tri t = d_tris.get(i);
                
                // The entry is created before its own area is added, which is what makes the first
                // position exactly 0.
                tc[i] = new TriChoice(t, totalArea);
                
                // Update cumulative area fraction.
                totalArea += t.area / d_totalArea;
            }
        }
        
        // A fresh detector for this pass; it receives every agent added here, so later candidates
        // are checked against earlier ones.
        AgentOverlapDetector overlapDetector =
            new AgentOverlapDetector(d_data);
        
        // makeInfinite lets sampling continue past the urn's own count. The current sample is
        // consumed only on success, so a failed spot retries with the same profile and behavior.
        IUrnSampler profSampler = UrnUtil.makeInfinite(d_profiles)
            .getSampler(new Random(PROFILE_SEED));
        
        IUrnSampler behSampler = UrnUtil.makeInfinite(d_behaviors)
            .getSampler(new Random(BEHAVIOR_SEED));
        
        // Generate as many occupants as possible.
        long numFailedTries = 0;
        // Reusable probe whose listPos is the random search key; its tri is never read.
        TriChoice sample = new TriChoice(null, 0.0);
        while(maxNumAgents > 0)
        {
            // Pick a triangle.
            sample.listPos = d_rgen.nextDouble();
            // binarySearch returns the index on an exact hit and otherwise -(insertion point)-1;
            // -2 - end turns that into insertion point minus one, the last entry at or below the
            // key. Example: with positions 0, 0.25, 0.75 and key 0.5, end is -3 and index is 1,
            // the triangle of area 2. Entry 0 is 0.0 and keys are never negative, so the index is
            // never negative.
            int end = Arrays.binarySearch(tc, sample);
            int index = (end >= 0) ? end : (-2 - end);
            TriChoice choice = tc[index];
            
            // One attempt per chosen triangle; its outcome counts toward the consecutive-failure
            // limit.
            final boolean succeeded = populateRandomly(d_agents, choice.tri,
                overlapDetector, (OccProfile)profSampler.getCurrentSample(),
                (Behavior)behSampler.getCurrentSample(), options);
            
            // If this succeeded...
            if(succeeded)
            {
                profSampler.sampleNext(); // <-- advance the profile sampler.
                behSampler.sampleNext(); // <-- advance the behavior sampler.
                --maxNumAgents;
                // The counter tracks consecutive misses only, so steady progress never exhausts
                // it.
                numFailedTries = 0;
            }
            // Give up after too many consecutive failures.
            else if(++numFailedTries >= d_maxNumTries)
            { return; }
        }
    }
    
    /**
     * Rejection-samples the triangle's 2D bounding box. The first point that lands inside is the
     * only candidate tried, and its placement result is returned directly; after NUM_TRIES misses
     * it reports failure.
     */
    private boolean populateRandomly(Map<OccLocation,EgressAgent> agentMap,
        Tri tri, AgentOverlapDetector overlapDetector, OccProfile profile,
        Behavior behavior, int options)
    {
        // A zero-width or zero-height box would put every sample on a line, so such triangles are
        // skipped outright.
        if(tri.isEmpty()) { return false; }
        
        // Determine the parameter structure of the problem.
        Rectangle2D bounds = tri.bounds;
        double u0 = bounds.getMinX(), v0 = bounds.getMinY();
        double du = bounds.getWidth(), dv = bounds.getHeight();
        
        // Tri coordinates lie in the plane's local 2D frame at z = 0, so sampled points pass
        // through this matrix before the location search.
        Matrix4d mat = Geometry.getLocalToWorldXform(tri.plane);
        // A triangle fills at most half of its bounding box, so each draw hits with probability at
        // most one half; the cap bounds the work per call.
        final int NUM_TRIES = 10;
        Point3d pos = new Point3d();
        for(int i = 0; i < NUM_TRIES; ++i)
        {
            // Sample a point within the tri's bounds.
            double u = u0 + d_rgen.nextDouble()*du;
            double v = v0 + d_rgen.nextDouble()*dv;
            // Points on an edge count as inside; see Tri.contains.
            if(tri.contains(u, v))
            {
                pos.set(u, v, 0.0);
                mat.transform(pos);

                final boolean succeeded = addOccupant(agentMap,
                    overlapDetector, profile, behavior, pos, options);
                
                return succeeded;
            }
        }
        
        return false;
    }
    
    /**
     * Triangular-lattice constants: kd scales the square root of the area per point to the column
     * spacing, and kh is the row height as a fraction of that spacing. Together they give du*dv =
     * density, so each lattice point covers exactly one share of area.
     */
    private static final double kd = 2.0/Math.pow(12.0, 1.0/4.0);
    private static final double kh = Math.sqrt(3.0)/2.0;
    /**
     * Area per occupant when circles of this diameter are packed hexagonally and just touch: r
     * squared times the square root of 12. Example: diameter 0.5 gives 0.0625 times 3.464, about
     * 0.2165. The result is an area per occupant, so a smaller value means denser packing.
     */
    private static double calcMinOccDensityNoOverlap(double diam)
    {
        double ds = 0.5*diam;
        return ds*ds*Math.sqrt(12.0);
    }
    
    /**
     * Returns the touching-circle area per occupant for d_maxDiam, wrapped with SIUS.unit(2).
     */
    public UnitDouble getMaxDensity()
    {
        final double occMaxDensity =
            calcMinOccDensityNoOverlap(d_maxDiam);
        
        return new UnitDouble(occMaxDensity, SIUS.unit(2));
    }
    
    /**
     * Total area divided by the area per occupant, floored and capped at Integer.MAX_VALUE.
     * Example: 100 area units with diameter 0.5 give floor(100/0.2165) = 461.
     */
    public int getMaxNumOccs()
    {
        final long numOccs = Math.min(
            (long)Math.floor(1.0/getMaxDensity().get(SIUS.unit(2))*d_totalArea),
            Integer.MAX_VALUE);
        return (int)numOccs;
    }
    
    private static boolean test(int options, int flag)
    {
        // True only when every bit of flag is set in options.
        return (options & flag) == flag;
    }
    
    /**
     * Samples the pgeom uniformly in 2 dimensions with a triangular grid.
     * The conservative candidate radius, which is the max radius, will
     * be used.
     * 
     * The grid spacing starts at the target (totalArea/numAgents) and is
     * linearly interpolated toward the minimum until the requested number
     * of agents is placed or the steps run out.
     */
    private void populateUniformly(long numAgents, int options)
    {
        // For the purposes of distribution, every occupant is a circle
        // with diameter equal to maxDiam.
        final double maxRadius = 0.5*d_maxDiam;
        
        // Precalculate the grid transformations and bounds per face.
        List<FacePopulateInfo> fpis = new ArrayList<FacePopulateInfo>(
            d_pgeoms.size());
        // Grid frames and bounds depend only on the faces and the radius, so they are computed
        // once and reused by every density pass.
        for(Model pgeom : d_pgeoms)
        {
            for(Face face : (Collection<Face>)(Collection)pgeom.getFaces())
            {
                fpis.add(calcFacePopInfo(pgeom, face, maxRadius));
            }
        }
        
        // Target area per agent, where larger means sparser; numAgents is nonzero here because
        // generate() returns earlier for zero.
        final double targetDensity = d_totalArea/numAgents;
        
        final double minOccDensityNoOverlap =
            calcMinOccDensityNoOverlap(d_maxDiam);
        
        int numSegments;
        double minOccDensity;
        
        // With overlap allowed, the floor is a tiny area per agent and twice as many passes are
        // spread over the wider range.
        if(test(options, OPT_OVERLAP)) // allows overlap
        {
            minOccDensity = 1e-06;
            numSegments = 20;
        }
        else
        {
            minOccDensity = minOccDensityNoOverlap;
            numSegments = 10;
        }
        
        // Clip target to [minOccDensity, infinity).
        double occDensity = targetDensity;
        // A target denser than the floor is raised to it, so with overlap checks the grid spacing
        // never falls below one diameter.
        if(occDensity < minOccDensity)
        {
            occDensity = minOccDensity;
        }
        
        // Do not search.
        if(occDensity == minOccDensity)
        {
            // When the target was clipped, there is nothing to interpolate, so a single pass uses
            // the floor directly.
            numSegments = 1;
        }
        
        // Working copy seeded with the agents already placed, so each pass adds to them and
        // d_agents itself is untouched until the end.
        Map<OccLocation,EgressAgent> results =
            new LinkedHashMap<OccLocation,EgressAgent>(d_agents);
        // Includes the existing agents, because the inner pass compares against the whole map
        // size.
        final int targetNumAgents = d_agents.size() + (int)numAgents;
        
        // Pass k uses the area per agent interpolated from occDensity toward minOccDensity at
        // k/(numSegments-1): the first pass uses the target and the last uses the floor. Example:
        // total area 100, 200 agents, diameter 0.5, no overlap; ten passes run from 0.5 down to
        // about 0.2165 in nine equal steps of about 0.026.
        for(int segment = 0; segment < numSegments; ++segment)
        {
            // Do just a single step if you can.
            final double densityStep = (numSegments == 1) ? occDensity :
                theUtil.lerp(occDensity, minOccDensity,
                    (double)segment/(numSegments - 1));
            
            // Each pass restarts from the original agents rather than building on a failed pass.
            results.clear();
            results.putAll(d_agents);
            populateUniformly(results, fpis, densityStep, targetNumAgents,
                options);
            
            // Stops at the first spacing that fits every requested agent, so the sparsest such
            // spacing wins.
            if(results.size() == targetNumAgents)
            {
                // Yay!
                break;
            }
        }
        
        // If no pass reached the target, the last and densest pass's result is kept, including its
        // partial count.
        d_agents = results;
    }
    
    /**
     * Per-face data for the uniform grid: the matrix that places grid coordinates on the face, and
     * the face's extent in grid coordinates.
     */
    private static class FacePopulateInfo
    {
        public final Model model;
        public final Face face;
        public final Matrix4d gridToFaceXform;
        public final Rectangle2D localFaceBounds;
        
        public FacePopulateInfo(
            Model model,
            Face face,
            Matrix4d gridToFaceXform,
            Rectangle2D localFaceBounds)
        {
            this.model = model;
            this.face = face;
            this.gridToFaceXform = gridToFaceXform;
            this.localFaceBounds = localFaceBounds;
        }
    }
    
    /**
     * Lays a triangular lattice with one point per density of area over each face and keeps the
     * lattice points on the face. For each unique profile it records the points that pass
     * testLocation(). Returns one shuffled queue per profile; a profile with no valid point gets
     * no entry.
     */
    private Map<OccProfile,Deque<OccLocation>> queuePotentialUniformLocations(
        List<FacePopulateInfo> fpis, double density,
        Set<OccProfile> occProfiles, int options)
    {
        // Calc. parameters for grid.
        final double S2 = Math.sqrt(density);
        // du is the column spacing and dv the row spacing. At the no-overlap floor du equals the
        // diameter, and a neighbour in the next row is also exactly du away, so adjacent grid
        // points are one diameter apart.
        final double du = S2*kd, dv = du*kh;
        
        // Link each profile to a list of candidate positions.
        Map<OccProfile,List<OccLocation>> uniqueResults =
            new LinkedIdentityHashMap<OccProfile,List<OccLocation>>();
        
        // Odd rows shift by half a column, which forms equilateral triangles between neighbouring
        // rows.
        final double hdu = 0.5*du;
        Point3d pos = new Point3d();
        for(FacePopulateInfo fpi : fpis)
        {
            // Create aliases for readability.
            final Rectangle2D lb = fpi.localFaceBounds;
            
            // Calc. start and end rows and columns.
            final long sr = (long)Math.floor(lb.getMinX()/du);
            // sr and er index grid X (the inner column loop), and sc and ec index grid Y (the row
            // loop). Floor and ceil widen the range by up to one step, so edge points are not lost
            // before the on-face test.
            final long sc = (long)Math.floor(lb.getMinY()/dv);
            final long er = (long)Math.ceil(lb.getMaxX()/du);
            final long ec = (long)Math.ceil(lb.getMaxY()/dv);
            
            // Skips a face whose bounds give an empty range.
            if(sr > er || sc > ec) { continue; } // <-- 2D invalid; "continue"
            
            // The transform of the virtual grid.
            final Matrix4d gridXform = fpi.gridToFaceXform;
            
            for(long row = sc; row <= ec; ++row)
            {
                // Java's % keeps the sign, so a negative odd row gives -1, which is still nonzero
                // and gets the offset.
                final double offset = (row%2 != 0) ? hdu : 0.0;
                final double v = row*dv;
                
                for(long col = sr; col <= er; ++col)
                {
                    pos.set(offset + col*du, v, 0.0);
                    // pos is reused for every grid point, overwritten in place by the transform.
                    gridXform.transform(pos);
                    
                    // Cull any points that are not on the face.
                    if(!fpi.model.testPointOnFace(fpi.face, pos).outside)
                    {
                        // The same grid point may be valid for some profiles and not for others,
                        // because testLocation applies each profile's room filter.
                        for(OccProfile profile : occProfiles)
                        {
                            OccLocation loc = testLocation(profile, pos, options);
                            if(loc != null)
                            {
                                List<OccLocation> locList =
                                    uniqueResults.get(profile);
                                if(locList == null)
                                {
                                    locList = new ArrayList<OccLocation>();
                                    uniqueResults.put(profile, locList);
                                }
                                locList.add(loc);
                            }
                        }
                    }
                }
            }
        }
        
        Map<OccProfile,Deque<OccLocation>> qResults =
            new IdentityHashMap<OccProfile,Deque<OccLocation>>();
        // Unseeded, so the order in which grid points are used differs between runs even though
        // the profile and behavior sequences are fixed.
        Random rgen = new Random();
        for(Map.Entry<OccProfile,List<OccLocation>> result : uniqueResults.entrySet())
        {
            // Shuffling spreads a partial fill across all faces instead of filling the first face
            // first.
            Collections.shuffle(result.getValue(), rgen);
            qResults.put(result.getKey(), new ArrayDeque<OccLocation>(result.getValue()));
        }
        return qResults;
    }
    
    /**
     * Fills agents from the per-profile queues until the map holds maxNumAgents or the next
     * profile has no points left. Each popped point is used at most once, so the loop ends within
     * the total number of queued points.
     */
    private void populateUniformly(Map<OccLocation,EgressAgent> agents,
        List<FacePopulateInfo> fpis, double density, int maxNumAgents,
        int options)
    {
        LinkedIdentityHashSet<OccProfile> profiles =
            new LinkedIdentityHashSet<OccProfile>();
        // Distinct profiles are decided by identity, matching the identity-keyed queues.
        d_profiles.getUnique(profiles);
        
        Map<OccProfile,Deque<OccLocation>> results =
            queuePotentialUniformLocations(fpis, density, profiles, options);
        
        // Fresh samplers for each pass, so every density pass assigns profiles and behaviors in
        // the same order.
        IUrnSampler profSampler = UrnUtil.makeInfinite(d_profiles)
            .getSampler(new Random(PROFILE_SEED));
        
        IUrnSampler behSampler = UrnUtil.makeInfinite(d_behaviors)
            .getSampler(new Random(BEHAVIOR_SEED));
        
        // Fresh for each pass and filled only by agents added in this pass.
        AgentOverlapDetector overlapDetector
            = new AgentOverlapDetector(d_data);
        
        while(!results.isEmpty() && agents.size() < maxNumAgents)
        {
            // If this fails, then all of the positions have been used.
            OccProfile profile = (OccProfile)profSampler.getCurrentSample();
            Deque<OccLocation> quickList = results.get(profile);
            // The loop stops as soon as the profile due next has no points, even if other profiles
            // still have some, so the sampled profile order is never skipped.
            if(quickList == null) { break; }
            OccLocation loc = quickList.pop();
            // Removing an emptied queue is what lets the results.isEmpty() test end the loop.
            if(quickList.isEmpty()) { results.remove(profile); }
            
            // On failure the samplers stay put, so the same profile tries its next queued point.
            if(addOccupant(agents, overlapDetector, profile,
                (Behavior)behSampler.getCurrentSample(), loc, options))
            {
                profSampler.sampleNext(); // <-- advance the profile sampler.
                behSampler.sampleNext(); // <-- advance the behavior sampler.
            }
        }
    }
    
    /**
     * Builds a grid frame for a face from its outer loop, with X along the longest edge, Z along
     * the plane normal and Y as their cross product. The origin sits near the point at parameter
     * 0.5 of that edge's curve. It then measures the loop's vertices in this frame to get the
     * bounds the grid must cover.
     */
    private static FacePopulateInfo calcFacePopInfo(
        Model pgeom, Face face, double maxRadius)
    {
        // Determine the maximum length edge.
        double maxLength = 0.0;
        // Stays null when the face has no outer loop or all its edges have zero length, which
        // selects the plane-aligned fallback below.
        EdgeUse maxLengthEdgeUse = null;
        FaceLoop longestLoop = face.outerLoop();
        if(longestLoop != null)
        {
            for(EdgeUse eu : (ArrayList<EdgeUse>)(ArrayList)longestLoop.edges)
            {
                double length = eu.edge.curve.length();
                if(length > maxLength)
                {
                    maxLength = length;
                    maxLengthEdgeUse = eu;
                }
            }
        }
        
        // Construct the virtual grid transform.
        final Matrix4d gridXform;
        if(maxLengthEdgeUse != null)
        {
            // Right-handed system X axis aligned with maximum length edge on
            // the face.
            final Vector3d X = maxLengthEdgeUse.getTangent(0.0);
            // Normalized so that one grid unit equals one model length.
            X.normalize();
            final Vector3d Z = Util3D.normalize(face.plane.getNormal());
            // Z cross X is unit length and perpendicular to both, completing a right-handed frame.
            final Vector3d Y = Util3D.cross(Z, X);
            
            // Offset it (in local coordinates) by enough distance for
            // the first row to be within bounds.
            Point3d pos = maxLengthEdgeUse.curve().get(0.5);
            // Moves the origin back one radius along X and one radius plus a small margin along Y,
            // so grid row 0 lies that far from the edge's line.
            pos.sub(Util3D.scale(X, maxRadius));
            pos.add(Util3D.scale(Y, maxRadius + 1e-6));
            
            // Calculate the transform of the virtual grid.
            Matrix4d T = new Matrix4d(
                1, 0, 0, pos.x, 0, 1, 0, pos.y, 0, 0, 1, pos.z, 0, 0, 0, 1);
            // The columns are X, Y and Z, so a grid point (u, v, 0) maps to pos + u*X + v*Y once T
            // is applied.
            Matrix4d R = new Matrix4d(
                X.x, Y.x, Z.x, 0, X.y, Y.y, Z.y, 0, X.z, Y.z, Z.z, 0, 0, 0, 0, 1);
            
            // T times R means the point is rotated first and then translated.
            Matrix4d grid2FaceXform = new Matrix4d(T);
            grid2FaceXform.mul(R);
            
            gridXform = grid2FaceXform;
        }
        
        // Default to a face-aligned system.
        // This is a degenerate case; malformed data.
        else { gridXform = Geometry.getLocalToWorldXform(face.plane); }
        
        Matrix4d face2gridXform = new Matrix4d();
        // The inverse is used only to measure the face in grid coordinates.
        face2gridXform.invert(gridXform);
        
        // Find the face bounds in the virtual grid.
        AABox localFaceAABox = new AABox();
        // Each edge use of the outer loop contributes its v1 vertex; inner loops are not read.
        if(longestLoop != null)
        {
            for(EdgeUse eu : (ArrayList<EdgeUse>)(ArrayList)longestLoop.edges)
            {
                Point3d pos = Util3D.xform(face2gridXform, eu.v1().loc);
                localFaceAABox.add(pos);
            }
        }
        
        // getWidth and getDepth supply the two extents, matching the min X and min Y corner.
        final Rectangle2D localFaceBounds = new Rectangle2D.Double(
            localFaceAABox.getMinX(),
            localFaceAABox.getMinY(),
            localFaceAABox.getWidth(),
            localFaceAABox.getDepth());
        
        return new FacePopulateInfo(pgeom, face, gridXform, localFaceBounds);
    }
    
    // Request to find a potential good spot.  Null if none exist.
    private OccLocation testLocation(OccProfile profile,
        Point3d pos, int options)
    {
        // Both the location search and the final check honour OPT_OVERLAP.
        final boolean checkOverlap = !test(options, OPT_OVERLAP);
        
        // Check overlaps with walls.
        final Predicate filter = EgressAgent.getRoomFilter(profile);
        // The search uses the maximum diameter for every profile, so clearance is the same for all
        // profiles.
        final OccLocation loc = d_data.findValidOccLocation(pos,
            new UnitDouble(d_maxDiam, Geometry.LENGTH_UNIT),
            checkOverlap, true, true, filter);
        
        // Reject points outside of a valid room, overlapping walls, failing
        // the room filter, or (if checked) overlapping agents.
        if(loc.room == null || loc.overlapsWalls || loc.failsFilter
            || (checkOverlap && loc.isOverlappingAgents()))
        { return null; }
        return loc;
    }
    
    private boolean addOccupant(Map<OccLocation,EgressAgent> agentMap,
        AgentOverlapDetector overlapDetector, OccProfile profile,
        Behavior behavior, Point3d pos, int options)
    {
        // Used by the random strategy, which has raw points; the uniform strategy already holds
        // tested locations and calls the other overload directly.
        final OccLocation loc = testLocation(profile, pos, options);
        if(loc == null) { return false; }
        
        return addOccupant(agentMap, overlapDetector,
            profile, behavior, loc, options);
    }
    
    private boolean addOccupant(Map<OccLocation,EgressAgent> agentMap,
        AgentOverlapDetector overlapDetector, OccProfile profile,
        Behavior behavior, OccLocation loc, int options)
    {
        // The same radius is used for every agent, matching the grid spacing and the search
        // diameter.
        final double radius = 0.5*d_maxDiam;
        final boolean checkOverlap = !test(options, OPT_OVERLAP);
        // Catches overlaps with agents added earlier in the same pass, which so far entered only
        // the detector and the map, not the data. The key check then uses the map's key equality
        // on OccLocation.
        if(checkOverlap
            && !overlapDetector.detectOverlap(loc.point, radius).isEmpty())
        { return false; }
        // Make sure no other agents are occupying this location.
        if(agentMap.containsKey(loc)) { return false; }
        
        // Okay we can actually add the thing at this point.
        EgressAgent agent = new EgressAgent(
            new OccProfile(profile), behavior);
        // Placeholder name; finalizeData() replaces it.
        agent.setName(Intl.intl("Occupant"));
        agent.setLocation(loc);
        
        // Adding the agent to both the map and the detector keeps the duplicate-location and
        // overlap checks current for later candidates.
        agentMap.put(loc, agent);
        overlapDetector.add(agent);
        return true;
    }
    
    /**
     * Adds the agents to the data as a new group and selects it.
     */
    public static void distributeAgents(MerlinData data,
        Collection<EgressAgent> occupants)
    {
        // No empty group is ever created or recorded for undo.
        if(occupants.isEmpty()) { return; }
        
        // Insert the agents into a group.
        EgressAgentComp occsComp = new EgressAgentComp(Intl.intl("Occupant Group"));
        occsComp.addAll(occupants);
        
        // The undo entry is recorded before the insertion it reverses.
        Undo.insertUndoEntry_delete(data, data.agents, occsComp);
        data.agents.add(occsComp);
        
        data.selection.set(occsComp);
    }
    
    /**
     * Redistributes behaviors from the urn over the agents, optionally
     * recording an undo entry first.
     */
    public static void distributeBehavior(MerlinData data,
        Collection<EgressAgent> agents, IUrn<Behavior> behaviors,
        boolean createUndo)
    {
        // Records the agents' behavior property before any value is overwritten.
        if(createUndo)
        { Undo.insertUndoEntry_propRestore(data, agents, EgressAgent.BEHAVIOR); }
        
        // Fixed seed: calling again with the same urn and agent order reproduces the same
        // assignment.
        IUrnSampler behSampler = UrnUtil.makeInfinite(behaviors)
            .getSampler(new Random(BEHAVIOR_SEED));
        
        for(EgressAgent agent : agents)
        {
            // Each agent takes the value returned by sampleNext(), one draw per agent in iteration
            // order.
            Behavior behavior = (Behavior)behSampler.sampleNext();
            agent.setProperty(EgressAgent.BEHAVIOR, behavior);
        }
    }
    
    /**
     * Calculates the final profile distribution for a collection of agents
     * from a given urn while obeying the profile room filters.  Returns null
     * if no valid distribution was found.
     */
    public static Map<EgressAgent,OccProfile> calcProfileDistribution(
        MerlinData data, Collection<EgressAgent> agents,
        IUrn<OccProfile> profiles, boolean profileIsExact)
    {
        // Builds a finite urn sized by the agent count; its values are the profiles to hand out.
        Urn urn = UrnUtil.makeFinite(profiles, agents.size());
        List<OccProfile> orderedProfiles = new ArrayList<OccProfile>(urn.getValues());
        
        // Profiles with room filters come first.
        Collections.sort(orderedProfiles, new Comparator<OccProfile>()
        {
            // Profiles whose room filter is not the accept-all filter sort first, so they choose
            // among agents before unfiltered profiles can take them. Collections.sort is stable,
            // so ties keep the urn's order.
            public int compare(OccProfile p1, OccProfile p2)
            {
                // Compared by reference, so only the instance returned by Filters.acceptAll counts
                // as having no filter.
                final boolean hasFilter1 = (EgressAgent.getRoomFilter(p1) !=
                    Filters.acceptAll(IEgressOccupiable.class));
                final boolean hasFilter2 = (EgressAgent.getRoomFilter(p2) !=
                    Filters.acceptAll(IEgressOccupiable.class));
                
                // Put 1 before 2.
                if(hasFilter1 && !hasFilter2) { return -1; }
                
                // Put 2 before 1.
                else if(!hasFilter1 && hasFilter2) { return 1; }
                
                // Keep things equal as possible.
                else { return 0; }
            }
        });
        
        // Every call reseeds the generator, so the sequence of attempts is the same on each call.
        final int numIt = 10; // Number of attempts to find a valid assignment.
        Random rgen = new Random(PROFILE_SEED);
        ArrayList<EgressAgent> shuffledAgents = new ArrayList<EgressAgent>(agents);
        for(int it = 0; it < numIt; ++it)
        {
            // Shuffles cumulatively: each attempt starts from the previous attempt's order.
            Collections.shuffle(shuffledAgents, rgen);
            
            Map<EgressAgent,OccProfile> results =
                new LinkedIdentityHashMap<EgressAgent,OccProfile>();
            Deque<EgressAgent> remaining = new ArrayDeque<EgressAgent>(shuffledAgents);
            // Greedy pass: each profile in order claims the first acceptable agent from the front
            // of the queue.
            for(int i = 0; i < orderedProfiles.size(); ++i)
            {
                OccProfile profile = orderedProfiles.get(i);
                final Predicate roomFilter = EgressAgent.getRoomFilter(profile);
                
                // Give the profile to the first remaining agent whose room
                // passes the filter.
                final int numRemaining = remaining.size();
                // Rotates at most once through the queue; rejected agents move to the back.
                // Example: with queue A, B, C and only C acceptable, A and B move back and C is
                // taken, leaving A, B.
                for(int j = 0; j < numRemaining; ++j)
                {
                    EgressAgent agent = remaining.removeFirst();
                    OccLocation locInfo = agent.getLocInfo();
                    // An agent outside any room accepts every profile.
                    if(locInfo.room == null || roomFilter.test(locInfo.room))
                    {
                        results.put(agent, profile);
                        break;
                    }
                    remaining.addLast(agent);
                }
                
                // No agent accepted the profile.
                if(remaining.size() == numRemaining)
                {
                    // Without exactness the attempt is abandoned and the next shuffle is tried;
                    // with exactness the profile is forced onto the front agent regardless of its
                    // filter.
                    if(!profileIsExact) { break; }
                    results.put(remaining.removeFirst(), profile);
                }
            }
            
            // Succeeds only when every agent received a profile; otherwise the next shuffle is
            // tried.
            if(remaining.isEmpty()) { return results; }
        }
            
        // All ten attempts left some agent without a profile.
        return null;
    }
    
    /**
     * Collects distinct profiles by identity, so each profile's diameter is examined once.
     */
    public static UnitDouble getMaxDiam(
        IUrn<OccProfile> profiles)
    {
        LinkedIdentityHashSet<OccProfile> uniqueProfiles =
            new LinkedIdentityHashSet<OccProfile>();
        profiles.getUnique(uniqueProfiles);
        return getMaxDiam(uniqueProfiles);
    }
    
    /** Returns the largest maximum diameter of the profiles, or null if none. */
    public static UnitDouble getMaxDiam(
        Collection<OccProfile> occProfiles)
    {
        UnitDouble maxDiam = null;
        for(OccProfile profile : occProfiles)
        {
            // Uses the upper bound of each profile's diameter property, so the result covers the
            // widest agent any profile can produce.
            UnitDouble diam = profile.getProperty(
                OccProfile.PROP_DIAMETER).getMax();
            // Strictly greater, so among equal maxima the first one found is kept.
            if(maxDiam == null || diam.compareTo(maxDiam) > 0)
            {
                maxDiam = diam;
            }
        }
        return maxDiam;
    }
    
    /**
     * Entry of the cumulative-area table. Ordering uses listPos alone, so a probe with a null tri
     * can be searched against real entries.
     */
    private static class TriChoice implements Comparable<TriChoice>
    {
        public final Tri tri;
        /**
         * Mutable so the search probe can be reused.
         */
        public double listPos;
        
        public TriChoice(Tri tri, double listPos)
        {
            this.tri = tri;
            this.listPos = listPos;
        }
        
        public int compareTo(TriChoice tc)
        { return Double.compare(listPos, tc.listPos); }
    }
    
    /**
     * One triangle of a face, held as 2D points in its plane's local frame, with cached area and
     * bounds for rejection sampling.
     */
    private static class Tri
    {
        // The plane of the tri.
        private final Plane3d plane;
        
        // The parameterization of this tri.
        private final Point2d p1, p2, p3;
        
        // Don't need to get it every time (not expensive anyway),
        // but handy to store for area.
        private final double area;
        
        // The bounding box of this tri for quick rejection.
        private final Rectangle2D bounds;
        
        public Tri(Plane3d K, Triangulation t, int p)
        {
            this.plane = new Plane3d(K);
            Matrix4d T = Util.getWorldToLocalXform(K);
            // p indexes the first of the triangle's three vertex indices in t.tris.
            p1 = Util3D.xform2d(T, t.verts[t.tris[p + 0]]);
            p2 = Util3D.xform2d(T, t.verts[t.tris[p + 1]]);
            p3 = Util3D.xform2d(T, t.verts[t.tris[p + 2]]);
            area = Geometry.triArea(p1, p2, p3);
            
            double minX, maxX;
            double minY, maxY;
            // Because min and max both start at p1, a later coordinate cannot be both below the
            // minimum and above the maximum, so else-if is enough.
            minX = maxX = p1.x;
            minY = maxY = p1.y;
            if(p2.x < minX) { minX = p2.x; }
            else if(p2.x > maxX) { maxX = p2.x; }
            if(p2.y < minY) { minY = p2.y; }
            else if(p2.y > maxY) { maxY = p2.y; }
            if(p3.x < minX) { minX = p3.x; }
            else if(p3.x > maxX) { maxX = p3.x; }
            if(p3.y < minY) { minY = p3.y; }
            else if(p3.y > maxY) { maxY = p3.y; }
            bounds = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        }
        
        /**
         * True when all three vertices share the same x or the same y in the local frame.
         */
        public boolean isEmpty()
        { return bounds.getWidth() == 0.0 || bounds.getHeight() == 0.0; }
        
        /**
         * Inside means no two edge cross products have strictly opposite signs, which holds for
         * either vertex winding. A zero product is compatible with both signs, so points on an
         * edge or a vertex count as inside.
         */
        public boolean contains(double u, double v)
        {
            Point2d pos = new Point2d(u, v);
            
            double a1 = Geometry.cross(p1, p2, pos);
            double a2 = Geometry.cross(p2, p3, pos);
            if(a1 > 0.0 && a2 < 0.0 || a1 < 0.0 && a2 > 0.0) { return false; }
            
            // a3 is computed only after the first pair agrees in sign.
            double a3 = Geometry.cross(p3, p1, pos);
            if(a2 > 0.0 && a3 < 0.0 || a2 < 0.0 && a3 > 0.0) { return false; }
            
            if(a3 > 0.0 && a1 < 0.0 || a3 < 0.0 && a1 > 0.0) { return false; }
            return true;
        }
    }
}
