/* Stand-in for the vendor's thunderheadeng.geometry library (not available): an interactive manipulation handle on a geometry. */
package thunderheadeng.geometry.manip;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.util.Pair;

/** Dragged by the manipulator: begin, then modify for each new location (throw to reject it), then end. */
public interface IHandle {
    /** The glyph drawn for the handle. */
    IGeom getGeom();

    /** Snap mode and filter used while dragging, or null for the defaults. */
    Pair<SnapMode, IIsectFilter> getPickFilter();

    ISnapConstraint getConstraint(Point3d pickPt);

    void begin(Point3d start, ISnapConstraint constraint);

    /** Returns the modified geometry for the new location; throws to reject the location. */
    Object modify(Point3d loc) throws Exception;

    /** Ends the drag and returns the final geometry. */
    Object end();
}
