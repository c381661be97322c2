/*
 * Draws the navigation mesh as a wireframe in which each triangle adds three edges and three
 * vertex points. regenerateDisplay builds meshes from the collected Inferno geometry and keeps
 * only triangles whose best source is a visible Merlin geometry source. regenerateDisplay__l
 * instead triangulates every room face directly and adds a red normal marker to each triangle.
 * Both methods reset earlier data first and call finalizeData last, after every line and point has
 * been added.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.scene3d.nativebuffered.GenericActor;

/**
 * Render a triplot of the navmesh triangulation.
 */
public class NavMeshTriDisplay extends GenericActor
{
    
    
    public NavMeshTriDisplay()
    {
        
        // Default styling: green faces, black edges, and black vertex points drawn at size 5.
        setFaceColor(Color.GREEN);
        setEdgeColor(Color.BLACK);
        setPointSize(5);
        setVertexColor(Color.BLACK);
        
    }
    
    public void regenerateDisplay(MerlinData data)
    {
        
        // Clears the previous mesh so a rebuild replaces the geometry instead of appending to it.
        resetData();
        
        List<InfernoGeom> infGeoms = InfernoUtil.collectInfernoGeom(data);
        // Yields one builder per constructed mesh. Each builder holds a shared point list and
        // triangles that index into it.
        InfernoGeomBuilder[] nmTris = InfernoUtil.constructMeshes(data, infGeoms);
        for (InfernoGeomBuilder nmt : nmTris)
        {
            
            List<Point3d> points = nmt.getPoints();
            List<InfernoGeomBuilder.NavTriangle> tris = nmt.getTriangles();
            for (InfernoGeomBuilder.NavTriangle tri : tris)
            {
                // skip triangles whose best source is not a visible Merlin geometry source
                InfernoGeom bestSource = tri.getBestSource();

                // The instanceof test also guards the cast. Sources of any other type are skipped,
                // just like hidden ones.
                if (!(bestSource.source instanceof IMerlinGeomSrc) || !((IMerlinGeomSrc)bestSource.source).isVisible())
                    continue;

                
                // i1, i2 and i3 are indices into this builder's points. A vertex shared by several
                // triangles is therefore added once for each triangle.
                Point3d p1 = points.get(tri.i1);
                Point3d p2 = points.get(tri.i2);
                Point3d p3 = points.get(tri.i3);
                
                // Edges are closed in order p1→p2→p3→p1. An edge shared by two neighbouring
                // triangles is drawn twice.
                addLine(p1, p2);
                addLine(p2, p3);
                addLine(p3, p1);
                
                addPoint(p1);
                addPoint(p2);
                addPoint(p3);
            }
        }
        
        
        // Must follow all addLine and addPoint calls so the accumulated data is ready to render.
        finalizeData();
    }
    
    
    /**
     * Renders the triangulated faces of all rooms, with a short red line for each face normal.
     */
    public void regenerateDisplay__l(MerlinData data)
    {
        resetData();
        
        Collection<EgressRoom> rooms = data.floors.getDeepMembers(EgressRoom.class);
        for (EgressRoom r : rooms)
        {
            // The cast through a raw Collection retypes the face collection's elements as Face
            // without a check.
            Collection<Face> faces = (Collection<Face>) (Collection) r.getModel().getFaces();
            
            
            for (Face face : faces)
            {
                
                // Each face is triangulated with the minimum angle taken from the simulation
                // parameters.
                Triangulation tris = face.triangulate(data.simParams.minAngle);
                
                // tris.tris is a flat index array with three entries per triangle. For example,
                // six entries give two triangles, read at i = 0 and i = 3.
                for (int i = 0; i < tris.tris.length; i += 3)
                {
                    Point3d p0 = tris.verts[tris.tris[i]];
                    Point3d p1 = tris.verts[tris.tris[i+1]];
                    Point3d p2 = tris.verts[tris.tris[i+2]];
                    
                    // Centroid as the mean of the three vertices. For example, (0,0,0), (3,0,0)
                    // and (0,3,0) give (1,1,0).
                    Point3d c = new Point3d((p0.x+p1.x+p2.x)/3.0, (p0.y+p1.y+p2.y)/3.0, (p0.z+p1.z+p2.z)/3.0);

                    // Copying the normal means that normalizing and scaling never change the
                    // plane's own vector.
                    Vector3d normal = new Vector3d(face.plane.getNormal());
                    normal.normalize();
                    // After normalizing, the marker is always 0.5 model units long, whatever the
                    // length of the plane normal.
                    normal.scale(0.5);
                    Point3d normalEnd = new Point3d(c);
                    normalEnd.add(normal);
                    
                    addLine(p0, p1);
                    addLine(p1, p2);
                    addLine(p2, p0);
                    
                    addPoint(p0);
                    addPoint(p1);
                    addPoint(p2);
                    
                    // The normal marker runs from the centroid to a point 0.5 units along the
                    // normal, drawn in red so it stands apart from the black edges.
                    addLine(c, normalEnd, Color.RED);
                }

                
            }
            
        }
        
        
        finalizeData();
    }
}
