/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): selection by click (single) and by dragging a box (multiple), through an ISelectionLogic. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public class SelectionFunc extends AToolFunction<CursorTool> {
    private final GeomPicker d_picker;
    private final ISelectionLogic d_logic;
    private Point2d d_start;
    private Point2d d_end;

    public SelectionFunc(GeomPicker picker, ISelectionLogic logic) {
        d_picker = picker;
        d_logic = logic;
    }

    public GeomPicker getPicker() {
        return d_picker;
    }

    /** The rubber-band rectangle while dragging ({start, end}), or null. */
    public Point2d[] getDragBox() {
        return d_start != null && d_end != null ? new Point2d[] {new Point2d(d_start), new Point2d(d_end)} : null;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
        return new Pair<>(SnapMode.NONE, null);
    }

    @Override
    public String getStatusMessage(CursorTool tool) {
        return "";
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_start = new Point2d(e.getX(), e.getY());
        d_end = null;
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        if (d_start != null)
            d_end = new Point2d(e.getX(), e.getY());
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        Point2d p = new Point2d(e.getX(), e.getY());
        Point2d start = d_start != null ? d_start : p;
        d_start = null;
        d_end = null;
        if (d_logic == null)
            return;
        if (CursorTool.aboveTolerance(0, new javax.vecmath.Point3d(start.x, start.y, 0), new javax.vecmath.Point3d(p.x, p.y, 0)))
            d_logic.selectMultiple(tool, e, start, p, d_picker);
        else
            d_logic.selectSingle(tool, e, p, d_picker);
        tool.repaintSurface();
    }

    @Override
    public void cancel(CursorTool tool) {
        d_start = null;
        d_end = null;
    }
}
