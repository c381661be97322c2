/*
 * Lets the user pick a point from which a floor extractor builds a floor. Cursor moves and
 * releases refresh the extractor's pick point, taken from snapped faces of imported geometry or,
 * with no snap, from the active floor's working height. A release extracts the floor and ends the
 * tool once the extractor reports that it can.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.builders.FloorExtractor3D;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

public class FloorExtractionTool
        extends MerlinTool<FloorExtractor3D> {
    public FloorExtractionTool(ModelView mv) {
        super(mv, new Func());
        setSnapInfo(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ImportedGeom.class, GeomType.FACE) {
            @Override
            public boolean acceptPickObject(Object obj) {
                // Only faces of imported geometry whose option 1 is off can be snapped.
                return super.acceptPickObject(obj) && !((ImportedGeom) obj).getOptions(1);
            }
        });
    }
    
    private void updateProps() {
        Collection<IsectInfo> isects = getP1().snaps;
        // Each snapped face is offered in turn and the loop stops at the first one the extractor
        // can use; if none works, the last one offered stays set.
        if (!isects.isEmpty()) {
            for (IsectInfo isI : isects) {
                UnitPoint3D refPt = new UnitPoint3D(isI.isectPoint, Geometry.LENGTH_UNIT);
                ImportedGeom geom = (ImportedGeom) isI.obj;
                props().setPickPoint(refPt, geom);
                if (props().canExtractFloor()) {
                    break;
                }
            }
            return;
        }

        CursorTool.Ray r = getPickRay();
        UnitDouble floorZ = MerlinApp.getApp().getData().floors.getActive().getWorkingZ();
        // The plane (0,0,1,-z) holds the points where height minus z is zero; a working Z of 3
        // gives the plane z = 3.
        Plane3d floor = new Plane3d(0, 0, 1, -floorZ.getValue(Geometry.LENGTH_UNIT));

        Point3d pt = Inter3D.rayPlaneIntersection(r.begin, r.dir, floor, 1e-6);
        if (pt != null) {
            props().setPickPoint(new UnitPoint3D(pt, Geometry.LENGTH_UNIT), null);
        }
        else {
            // A ray that misses the floor plane clears the pick point, so no stale point can be
            // extracted.
            props().setPickPoint(null, null);
        }
    }

    protected static class Func extends AToolFunction<FloorExtractionTool> {
    	@Override
    	public Cursor getCursor(FloorExtractionTool tool) {
    		return null;
    	}

    	@Override
        public void mousePressed(FloorExtractionTool tool, MouseEvent e) {
        }

    	@Override
        public void mouseReleased(FloorExtractionTool tool, MouseEvent e) {
            // The extractor is paused while its pick point is refreshed and the floor extracted,
            // so both changes are reported together on resume.
            tool.props().pause();
            tool.updateProps();
            if (tool.props().canExtractFloor()) {
                tool.props().extractFloor(e.getComponent());
                tool.finish();
            }
            tool.props().resume();
        }

    	@Override
        public void mouseMoved(FloorExtractionTool tool, MouseEvent e) {
            tool.updateProps();
        }

    	@Override
        public void mouseDragged(FloorExtractionTool tool, MouseEvent e) {
        }
    }
}
