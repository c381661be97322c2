/*
 * Measures a path of clicked points in the model view. Each left release appends the snapped
 * cursor point, and cursor moves show a yellow polyline from the stored points to the cursor
 * without storing it. A right release sends the total length to the listener, clears the points
 * and ends the tool. The status line shows the next point and the running length up to the cursor.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GeomDispMgr;
import merlin.mv.displays.IMerlinDisplay;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.units.UnitDouble;

public class MeasureTool extends CursorTool {

    /**
     * Display whose source is swapped for a new geometry each time the point list changes.
     */
    private final GeomDispMgr.Display d_actor;
    private IMeasureListener d_measureListener;
    /**
     * Points committed by left-button releases, in click order.
     */
    private final List<Point3d> d_points;

    public MeasureTool(ModelView mv) {
        super(mv, new Func());
        setSnapInfo(SnapMode.ANY, null);
        d_points = new ArrayList<Point3d>();
        d_actor = new GeomDispMgr.Display(mv.getDisplayProps(), createDisplay(d_points));
    }

    protected IMerlinGeomSrc createDisplay(List<Point3d> ptList) {
        // Fewer than two stored points give a geometry with no display shape, so nothing is drawn.
        if (d_points.size() < 2) {
            return new ImportedGeom("");
        }
        else {
            PolyLine pl = new PolyLine(d_points.toArray(new Point3d[d_points.size()]));
            IPrimProps.Edge edgeProps = new IPrimProps.Edge(Color.YELLOW, 3, IPrimProps.DEF_STIPPLE, 0); 
            return new ImportedGeom("", new DisplayGeom(pl, edgeProps));
        }
    }

    public IMerlinDisplay getDisplay() {
        return d_actor;
    }
    
    public void setListener(IMeasureListener listener) {
        d_measureListener = listener;
    }
    
    /**
     * The length is the sum of distances between consecutive filtered points, e.g. (0,0,0),
     * (3,4,0), (3,4,12) give 5 + 12 = 17. With zero or one point the loop does not run and the
     * length is 0.
     */
    private UnitDouble measurePath() {
        List<Point3d> filtered = new ArrayList<Point3d>(d_points.size());
        for (Point3d pt : d_points) {
            filtered.add(filterPoint(pt));
        }
        
        double dist = 0;
        for (int i = 0; i < filtered.size() - 1; i++) {
            Point3d p1 = filtered.get(i);
            Point3d p2 = filtered.get(i + 1);
            dist += p1.distance(p2);
        }
        
        return new UnitDouble(dist, Geometry.LENGTH_UNIT);
    }
    
    @Override
    public void cancel() {
        pauseRepaint();
        // The points are cleared and the display emptied inside the paused repaint so the
        // cancelled path disappears in one redraw.
        d_points.clear();
        updateActor(d_points);
        super.cancel();
        resumeRepaint();
    }
    
    private Point3d filterPoint(Point3d pt) {
        Camera c = getView().getCamera();
        // In a perspective camera points are measured as picked. Otherwise each one is projected
        // along its pick ray onto the camera's reference plane, and is kept unchanged if the ray
        // misses the plane.
        if (c instanceof PerspectiveCamera) {
            return pt;
        }

        Plane3d refPlane = c.getRefPlane();
        CursorTool.Ray r = getPickRay(pt);
        Point3d iPt = Inter3D.rayPlaneIntersection(r.begin, r.dir, refPlane, 1e-6);
        return iPt != null ? iPt : pt;
    }

    private void updateActor(List<Point3d> pts) {
        d_actor.setSource(createDisplay(pts));
        repaintSurface();
    }

    protected static class Func extends AToolFunction<MeasureTool> {
    	@Override
    	public Cursor getCursor(MeasureTool tool) {
    		return null;
    	}

    	@Override
        public void mousePressed(MeasureTool tool, MouseEvent e) {
        }

    	@Override
        public void mouseReleased(MeasureTool tool, MouseEvent e) {
            if (e.getButton() == 1) {
                tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
                tool.updateActor(tool.d_points);
            }
            else if (e.getButton() == 3) {
                // The measurement is taken before the list is cleared, since measurePath reads the
                // stored points.
                tool.updateActor(tool.d_points);
                tool.resumeRepaint();
                if (tool.d_measureListener != null) {
                    tool.d_measureListener.measurementMade(tool.measurePath());
                }
                tool.pauseRepaint();
                tool.d_points.clear();
                tool.updateActor(tool.d_points);
                tool.finish();
            }
        }

    	@Override
        public void mouseMoved(MeasureTool tool, MouseEvent e) {
            // The cursor point is appended only to build the preview and is removed at once, so it
            // never joins the stored path.
            tool.d_points.add(new Point3d(tool.getP1().referenceSnap));
            tool.updateActor(tool.d_points);
            tool.d_points.remove(tool.d_points.size() - 1);
        }

    	@Override
        public void mouseDragged(MeasureTool tool, MouseEvent e) {
        }

    	@Override
    	public String getStatusMessage(MeasureTool tool) {
    		Point3d current = tool.getP1().referenceSnap;
    		String msg = String.format(Intl.intl("Point %d: %s"), tool.d_points.size() + 1, tool.toString(current));
    		if (tool.d_points.size() > 0) {
    			// The cursor point is briefly appended so the total runs up to the cursor, then
    			// removed again.
    			tool.d_points.add(current);
    			UnitDouble dist = tool.measurePath();
    			tool.d_points.remove(tool.d_points.size() - 1);
    			msg += "        ";
    			msg += String.format(Intl.intl("[total length = %s]"), tool.toString(dist.getValue(Geometry.LENGTH_UNIT)));
    		}
    		return msg;
    	}
   }

    /**
     * Receives the total path length when a right-button release ends a measurement.
     */
    public interface IMeasureListener {
        void measurementMade(UnitDouble dist);
    }
}
