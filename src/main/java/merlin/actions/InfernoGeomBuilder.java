/*
 * Turns a list of InfernoGeom sources into indexed triangle meshes, one per Param. constructMeshes
 * loads every source into one Model, tagging each face or curve with its list index, and appends a
 * constriction polyline source computed from that model. It then runs one ModelPreparer per Param,
 * each on its own copy of the model, followed by one Triangulator per resulting face on a shared
 * thread pool. extractBuilder gathers, per Param, a deduplicated point list, nav triangles that
 * keep their sources, and the door or boundary edges into an InfernoGeomBuilder whose lists are
 * exposed read-only.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.geom.ModelConstrictor;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.NonSI;

import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.units.UnitDouble;

public class InfernoGeomBuilder
{

    // ---------------------------------------------------------------------------

    public static final UnitDouble DEF_MAX_EDGE_LENGTH = new UnitDouble(0.5,
            Geometry.LENGTH_UNIT);

    public static final UnitDouble DEF_MIN_ANGLE = new UnitDouble(20.0, NonSI.DEGREE_ANGLE);

    public static final Param DEF_PARAM = new Param();

    // ---------------------------------------------------------------------------

    private final List<Point3d> d_points;

    /**
     * The i1, i2 and i3 of each NavTriangle are indices into d_points.
     */
    private final List<NavTriangle> d_tris;

    /**
     * Holds only edges whose best source is a door type or BOUNDARY, with endpoints given as
     * indices into d_points.
     */
    private final List<MarkedEdge> d_specialEdges;

    // ---------------------------------------------------------------------------

    public InfernoGeomBuilder(List<Point3d> points, List<NavTriangle> tris,
            List<MarkedEdge> specialEdges)
    {
        d_points = points;
        d_tris = tris;
        d_specialEdges = specialEdges;
    }

    // ---------------------------------------------------------------------------

    public List<Point3d> getPoints()
    {
        // Returns a read-only view rather than a copy, and no code in this class changes the lists
        // after construction.
        return Collections.unmodifiableList(d_points);
    }

    // ---------------------------------------------------------------------------

    public List<NavTriangle> getTriangles()
    {
        return Collections.unmodifiableList(d_tris);
    }

    // ---------------------------------------------------------------------------

    public List<MarkedEdge> getMarkedEdges()
    {
        return Collections.unmodifiableList(d_specialEdges);
    }

    // ---------------------------------------------------------------------------

    public static InfernoGeomBuilder[] constructMeshes(List<InfernoGeom> igeoms,
            double fastObsHalfMinWidth, double zipHalfMinWidth, Param... params)
    {
        // Used only for the elapsed time printed in seconds before returning.
        long startTime = System.nanoTime();

        // -----------------------------------------------------------------------
        // construct the source model

        Model model = new Model();

        // Each source's list index becomes the group id of the geometry it adds, and getSources
        // later maps these ids back through igeoms.get.
        addGeomToModel(model, 0, igeoms);

        // -----------------------------------------------------------------------
        // add a constriction model for pathfinding

        int oldIgeomSize = igeoms.size();
        // Appends at most one CONSTRICTION entry to the caller's igeoms list, so only entries from
        // oldIgeomSize onward still need adding.
        getConstrictionGeom(model, igeoms, fastObsHalfMinWidth);

        addGeomToModel(model, oldIgeomSize, igeoms);

        // -----------------------------------------------------------------------
        // give the base model to several parallel ModelPreparers, one per param. then give the
        // faces in that model to several parallel Triangulators.

        ExecutorService ivs = Executors.newFixedThreadPool(Runtime.getRuntime()
                .availableProcessors());
        ExecutorCompletionService<Runnable> mivs = new ExecutorCompletionService<>(ivs);

        // params must hold at least one Param. The first reuses the base model and every other one
        // gets a clone, because each ModelPreparer changes its model while running concurrently.
        Model[] paramModels = new Model[params.length];
        paramModels[0] = model;
        for (int pIx = 1; pIx < params.length; ++pIx)
            paramModels[pIx] = (Model) model.clone();

        for (int pIx = 0; pIx < params.length; ++pIx)
        {
            ModelPreparer mp = new ModelPreparer(paramModels[pIx], params[pIx]);
            // Passing the job as its own result lets the loop below tell preparers from
            // triangulators by the value of the Future.
            mivs.submit(mp, mp);
        }

        // pendingCount grows as each finished preparer queues one triangulator per face, and the
        // loop ends after one take per submitted job; for example, 2 params whose models have 3
        // and 4 faces need 2 + 7 = 9 takes.
        int pendingCount = params.length;
        int paramsRan = 0;
        List<ModelPreparer> preparers = new ArrayList<>();
        List<Triangulator> tris = new ArrayList<>();
        while (paramsRan < pendingCount)
        {
            Runnable job;
            try
            {
                // Counted before the take so that a job that threw still counts and the loop can
                // finish.
                ++paramsRan;
                Future<Runnable> fjob = mivs.take();
                job = fjob.get();
            }
            catch (InterruptedException ex)
            {
                System.err.println("InfernoGeomBuilder interrupted.");
                // Interruption abandons the build and returns null instead of an array.
                return null;
            }
            catch (ExecutionException ex)
            {
                ex.printStackTrace();
                // A failed job is only printed, and a failed preparer queues no triangulators.
                continue;
            }

            if (job instanceof ModelPreparer)
            {
                ModelPreparer mp = (ModelPreparer) job;
                preparers.add(mp);

                // triangulate them
                for (Face f : mp.d_model.getFaces())
                {
                    Triangulator triangulator = new Triangulator(mp.d_param, f);
                    mivs.submit(triangulator, triangulator);
                    ++pendingCount;
                }
            }
            else
                tris.add((Triangulator) job);
        }

        // Every job has been taken by now, so shutdown only releases the pool threads.
        ivs.shutdown();

        // -----------------------------------------------------------------------
        // generate the results

        InfernoGeomBuilder[] res = new InfernoGeomBuilder[params.length];

        for (int pIx = 0; pIx < params.length; ++pIx)
        {
            res[pIx] = extractBuilder(params[pIx], preparers, tris, igeoms);
        }

        long dt = System.nanoTime() - startTime;
        System.out.println(dt * 1.0e-9);

        return res;
    }

    // ---------------------------------------------------------------------------

    private static void getConstrictionGeom(Model model, final List<InfernoGeom> igeoms,
            double halfMinWidth)
    {
        // determine the edges we want to keep
        List<List<Point3d>> edges = ModelConstrictor.findConstrictionEdges(model,
                new ModelConstrictor.IEdgeClassifier()
                {
                    public boolean isBoundary(Edge edge)
                    {
                        InfernoGeom source = pickBestSource(igeoms, edge.groups);
                        return source != null && source.type == InfernoType.BOUNDARY;
                    }

                    // An edge with no source group counts as internal.
                    public boolean isInternal(Edge edge)
                    {
                        InfernoGeom source = pickBestSource(igeoms, edge.groups);
                        return source == null || isInternalEdgeType(source.type);
                    }
                }, halfMinWidth * 2.0);

        // convert the edges to a constriction geometry
        List<IGeom> constrictionGeoms = new ArrayList<>();

        for (List<Point3d> edge : edges)
        {
            // A polyline needs at least two points, so shorter point lists are dropped.
            if (edge.size() < 2)
                continue;

            PolyLine pline = new PolyLine(edge.toArray(new Point3d[edge.size()]));
            constrictionGeoms.add(pline);
        }

        // Nothing is appended when no edge qualifies, which leaves igeoms unchanged.
        if (!constrictionGeoms.isEmpty())
        {
            igeoms.add(new InfernoGeom(null, InfernoType.CONSTRICTION,
                    GeomUtil.group(constrictionGeoms)));
        }
    }

    // ---------------------------------------------------------------------------

    private static void addGeomToModel(Model model, int startIx, List<InfernoGeom> igeoms)
    {
        for (int igIx = startIx; igIx < igeoms.size(); ++igIx)
        {
            InfernoGeom ig = igeoms.get(igIx);
            IGeom geom = ig.geom;

            // The list index is the source id, so reordering igeoms after this call would attach
            // groups to the wrong sources.
            int sourceIx = igIx;
            // Face-typed sources are split into faces and all others into curves.
            if (ig.type.face)
            {
                for (IFace f : GeomUtil.explode(geom, IFace.class))
                    merlin.geom.GeomUtil.addFaceToModel(f, model, sourceIx);
            }
            else
            {
                for (ICurve c : GeomUtil.explode(geom, ICurve.class))
                    merlin.geom.GeomUtil.addCurveToModel(c, model, sourceIx);
            }
        }
    }

    // ---------------------------------------------------------------------------

    private static InfernoGeomBuilder extractBuilder(Param param,
            Collection<ModelPreparer> preparers, Collection<Triangulator> tris, List<InfernoGeom> igeoms)
    {
        // extract the model for this param
        Model model = null;
        for (ModelPreparer mp : preparers)
        {
            // Params are matched by reference rather than by value, so two distinct Param objects
            // with equal settings still find their own preparers.
            if (mp.d_param == param)
            {
                model = mp.d_model;
                break;
            }
        }

        // find param-specific triangulation results
        List<Triangulator> paramTris = new ArrayList<>(model.getFaces().size());
        for (Triangulator mj : tris)
        {
            if (mj.d_param == param)
                paramTris.add(mj);
        }

        // extract points, nav tris, and specialEdges
        LinkedHashMap<Point3d, Integer> giantPoints = new LinkedHashMap<>();
        List<MarkedEdge> specialEdges = new ArrayList<>();
        List<NavTriangle> navTris = new ArrayList<>();

        // extract the specialEdges
        for (Edge edge : model.getEdges())
        {
            // Both endpoints are indexed even for internal edges that are dropped below, so the
            // point list also holds their vertices.
            int ix1 = getPointIx(edge.v1.loc, giantPoints);
            int ix2 = getPointIx(edge.v2.loc, giantPoints);
            InfernoGeom igeom = pickBestSource(igeoms, edge.groups);

            // only door and boundary edges are kept as special edges
            boolean internal = isInternalEdgeType(igeom.type);
            if (!internal)
                specialEdges.add(new MarkedEdge(igeom, ix1, ix2));
        }

        // extract the nav tris
        for (Triangulator mj : paramTris)
        {
            // A failed triangulation leaves d_triangulation null, and that face adds no triangles.
            if (mj.d_triangulation == null)
                continue;

            // Each triangle of this face keeps every source sharing the face, so getBestSource can
            // resolve priority later.
            InfernoGeom[] modelFaceSources = getSources(igeoms, mj.d_modelFace.groups);
            assert modelFaceSources.length > 0;

            // get the points
            Point3d[] translatedPoints = mj.d_triangulation.verts;
            int[] allTressIx = mj.d_triangulation.tris;
            // tris holds triples of indices into verts, and each triple is remapped to global
            // indices. Example: with 7 points already known and A at index 5, the triple A,B,C
            // becomes (5, 7, 8).
            for (int tIx = 0; tIx < allTressIx.length; tIx += 3)
            {
                Point3d corner1 = translatedPoints[allTressIx[tIx + 0]];
                Point3d corner2 = translatedPoints[allTressIx[tIx + 1]];
                Point3d corner3 = translatedPoints[allTressIx[tIx + 2]];

                int corner1Ix = getPointIx(corner1, giantPoints);
                int corner2Ix = getPointIx(corner2, giantPoints);
                int corner3Ix = getPointIx(corner3, giantPoints);
                navTris.add(new NavTriangle(modelFaceSources, corner1Ix, corner2Ix, corner3Ix));
            }
        }

        // collect the giant point list in index order
        ArrayList<Point3d> points = new ArrayList<>(giantPoints.keySet());

        return new InfernoGeomBuilder(points, navTris, specialEdges);
    }

    // ---------------------------------------------------------------------------

    private static boolean isInternalEdgeType(InfernoType type)
    {
        // Only door types and BOUNDARY are treated as not internal.
        boolean internal = (!type.door && type != InfernoType.BOUNDARY);
        return internal;
    }

    // ---------------------------------------------------------------------------

    private static int getPointIx(Point3d p, LinkedHashMap<Point3d, Integer> giantPoints)
    {
        Integer pIx = giantPoints.get(p);
        if (pIx == null)
        {
            // A point seen for the first time gets the next free index, which is the current map
            // size.
            pIx = giantPoints.size();
            giantPoints.put(p, pIx);
        }

        return pIx;
    }

    // ---------------------------------------------------------------------------

    private static InfernoGeom[] getSources(List<InfernoGeom> igeoms, int[] groups)
    {
        // Group ids are igeoms indices as assigned in addGeomToModel.
        InfernoGeom[] res = new InfernoGeom[groups.length];
        for (int gIx = 0; gIx < groups.length; ++gIx)
            res[gIx] = igeoms.get(groups[gIx]);
        return res;
    }

    // ---------------------------------------------------------------------------

    private static InfernoGeom pickBestSource(List<InfernoGeom> igeoms, int[] groups)
    {
        InfernoGeom[] sources = getSources(igeoms, groups);
        return pickBestSource(sources);
    }

    // ---------------------------------------------------------------------------

    public static InfernoGeom pickBestSource(InfernoGeom[] igs)
    {
        InfernoGeom res = null;

        for (InfernoGeom ig : igs)
        {
            // The lowest priority value wins, ties keep the earliest entry, and an empty array
            // gives null; for priorities 3,1,1 the second entry is chosen.
            if (res == null || ig.type.priority < res.type.priority)
                res = ig;
        }
        return res;
    }

    // ---------------------------------------------------------------------------

    private static class Triangulator implements Runnable
    {

        private final Param d_param;

        /**
         * Written by run on a pool thread and read only after its Future has been taken.
         */
        private Triangulation d_triangulation;

        private final Face d_modelFace;

        public Triangulator(Param param, Face modelFace)
        {
            d_param = param;
            d_modelFace = modelFace;
        }

        public void run()
        {
            // The minimum angle is passed in degrees whatever unit the Param holds.
            d_triangulation = d_modelFace.triangulate(d_param.minAngle.getValue(NonSI.DEGREE_ANGLE));

            // Failure is only reported: extractBuilder skips a null result, and an empty result
            // adds no triangles.
            if (d_triangulation == null || d_triangulation.tris.length == 0)
                System.err.println("Triangulation failed");
        }
    }

    // ---------------------------------------------------------------------------

    private static class ModelPreparer implements Runnable
    {
        private final Param d_param;

        private final Model d_model;

        public ModelPreparer(Model model, Param param)
        {
            d_param = param;
            d_model = model;
        }

        public void run()
        {
            // Works on this preparer's own model, using the param's maximum edge length converted
            // to Geometry.LENGTH_UNIT; the result is read back later through d_model.
            d_model.divideEdges(d_param.maxEdgeLength.getValue(Geometry.LENGTH_UNIT));
        }

    }

    // ---------------------------------------------------------------------------

    public static class MarkedEdge
    {

        public final InfernoGeom igeom;

        /**
         * i1 and i2 are indices into the builder's point list.
         */
        public final int i1;

        public final int i2;

        public MarkedEdge(InfernoGeom igeom, int i1, int i2)
        {
            this.igeom = igeom;
            this.i1 = i1;
            this.i2 = i2;
        }
    }

    // ---------------------------------------------------------------------------

    public static class NavTriangle
    {
        /**
         * Every source attached to the face this triangle came from, not only the highest-priority
         * one.
         */
        public final InfernoGeom[] igeoms;

        public final int i1;

        public final int i2;

        public final int i3;

        public NavTriangle(InfernoGeom[] igeoms, int i1, int i2, int i3)
        {
            this.igeoms = igeoms;
            this.i1 = i1;
            this.i2 = i2;
            this.i3 = i3;
        }

        public InfernoGeom getBestSource()
        {
            return pickBestSource(igeoms);
        }
    }

    // ---------------------------------------------------------------------------

    public static class Param
    {

        /**
         * Package-private with no getter, so only this class reads the settings.
         */
        UnitDouble maxEdgeLength;

        UnitDouble minAngle;

        public Param()
        {
            this(DEF_MAX_EDGE_LENGTH, DEF_MIN_ANGLE);
        }

        public Param(UnitDouble maxEdgeLength, UnitDouble minAngle)
        {
            this.maxEdgeLength = maxEdgeLength;
            this.minAngle = minAngle;
        }

    }

}
