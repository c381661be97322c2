/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): base of the camera navigation functions: tracks the last mouse position of a drag. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

abstract class ANavFunc extends AToolFunction<CursorTool> {
    protected Point2d d_last;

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
        d_last = new Point2d(e.getX(), e.getY());
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        if (d_last == null || tool.getView() == null) {
            d_last = new Point2d(e.getX(), e.getY());
            return;
        }
        double dx = e.getX() - d_last.x, dy = e.getY() - d_last.y;
        d_last = new Point2d(e.getX(), e.getY());
        drag(tool, dx, dy);
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        d_last = null;
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        if (tool.getView() == null)
            return;
        NavtoolUtil.zoom(tool.getView(), Math.pow(1.2, -e.getPreciseWheelRotation()), new Point2d(e.getX(), e.getY()));
        tool.repaintSurface();
    }

    /** Handles a drag step of dx, dy pixels. */
    protected abstract void drag(CursorTool tool, double dx, double dy);
}
