package merlin.mv.tools.behaviors;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.builders.GotoActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class GotoWaypointTool extends
        BehaviorActionTool<GotoActionBuilder> {
    private static class Func
            extends AToolFunction<GotoWaypointTool> {
        public Cursor getCursor(GotoWaypointTool tool) {
            return null;
        }
        public void mouseMoved(GotoWaypointTool tool, MouseEvent e) {
            tool.updateLocation();
        }

        public void mousePressed(GotoWaypointTool tool, MouseEvent e) {
            if(e.getButton() != MouseEvent.BUTTON1)
                return;
            
            // Update the location of the object
            tool.updateLocation();
            
            // Let us attach to objects of any type if the mouse is down again
            tool.setSnapToAny();
        }

        public void mouseReleased(GotoWaypointTool tool, MouseEvent e) {
            if(e.getButton() == MouseEvent.BUTTON3) {
                tool.cancel();
            }
            else if(tool.d_p0Set && e.getButton() == MouseEvent.BUTTON1) {
                // If this is a waypoint
                if(tool.isWaypoint()) {
                    // Ensure all the properties are valid
                    if(tool.props().isValid()) {
                        // Complete
                        tool.props().commit(e.getComponent());
                        tool.finish();
                    }
                }
                
                // Start over with the next press
                tool.d_p0Set = false;
                
                // Reset snap info
                tool.resetSnap();
            }
        }

        public void mouseDragged(GotoWaypointTool tool, MouseEvent e) {
            if(!tool.isDragging(MouseEvent.BUTTON1))
                return;
            
            // If this is a waypoint
            if(!tool.isWaypoint() || !tool.d_p0Set) {
                return;
            }
            
            // Make sure we've moved enough to override single click
            if(!tool.dragAboveTolerance(0)) {
                return;
            }
            
            // Get the destination and the room normal
            Point3d dest = tool.props().getDestLoc()
                    .getPoint3dValue(Geometry.LENGTH_UNIT);
            Vector3d normal = tool.props().getRoomNormal();

            // Construct a plane
            Plane3d plane = new Plane3d(normal, dest);

            // Intersect the pick ray with the plane
            CursorTool.Ray ray = tool.getPickRay();
            Point3d isect = Inter3D.rayPlaneIntersection(
                    ray.begin,
                    ray.dir,
                    plane,
                    1e-06);

            // If there was an intersection
            if(isect != null) {
                // Get the distance from the point to the center
                double dist = dest.distance(isect);
                
                // Adjust the radius
                tool.props().setArriveRadius(
                        new UnitDouble(dist, Geometry.LENGTH_UNIT));
            }
        }
    }
    
    private boolean d_p0Set = false;
    
    public GotoWaypointTool(ModelView view) {
        super(view, new Func());
        
        // Set up normal snap
        resetSnap();
    }
    
    // Sets up basic snap info
    private void resetSnap() {
        setSnapInfo(SnapMode.FILTERED_TWO_PASS,
                new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
    }
    
    // Clears the filters so it finds anything
    private void setSnapToAny() {
        setSnapInfo(SnapMode.ANY, null);
    }
    
    /** updates the location of the waypoint */
    private void updateLocation() {
        // If this is a waypoint
        if(!isWaypoint())
            return;
        
        // We'd like to snap to a room here even if we didn't hit the face
        Point3d p = getP1().referenceSnap;
        Point3d pSc = getView().screenToWorld(getP1().referenceSnapSc, 1.0);
        
        // Try to identify the room and normal by itself
        GotoWaypoint.FindResult r = null;
        
        // The data needs to be read locked
        MerlinData data = MerlinApp.getApp().getData();
        data.beginRead();
        try {
            r = GotoWaypoint.findRoom(MerlinApp.getApp().getData(), p, pSc, false);
        }
        finally { data.endRead(); }
        
        // Create waypoint
        if(r != null) {
            // Set the waypoint
            props().setWaypointDest(
                    r.room,
                    r.faceNormal,
                    new UnitPoint3D(r.p, Geometry.LENGTH_UNIT));
            
            // Wait until the mouse is really down
            d_p0Set = true;
        }
        else {
            // Set the waypoint
            props().setWaypointDest(
                    null,
                    GeomConstants.VEC3D_ZPOS,
                    new UnitPoint3D(p, Geometry.LENGTH_UNIT));
        }
    }
    
    private boolean isWaypoint() {
        return props().getType() == GotoActionBuilder.Type.WAYPOINT;
    }
}
