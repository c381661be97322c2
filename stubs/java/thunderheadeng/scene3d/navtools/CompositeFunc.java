/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): 3D navigation in one tool: left drag orbits, middle drag pans, right drag zooms, the wheel zooms, a click selects. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CompositeFunc extends AToolFunction<CursorTool> {
    private final IToolFunction d_left;
    private final IToolFunction d_middle;
    private final IToolFunction d_right;
    private final SelectionFunc d_sel;
    private IToolFunction d_active;

    public CompositeFunc(IToolFunction left, IToolFunction middle, IToolFunction right, SelectionFunc sel) {
        d_left = left;
        d_middle = middle;
        d_right = right;
        d_sel = sel;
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
        d_active = e.getButton() == MouseEvent.BUTTON1 ? d_left : e.getButton() == MouseEvent.BUTTON2 ? d_middle : d_right;
        if (d_active != null)
            d_active.mousePressed(tool, e);
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        if (d_active != null)
            d_active.mouseDragged(tool, e);
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        IToolFunction f = d_active;
        d_active = null;
        if (f != null)
            f.mouseReleased(tool, e);
        if (d_sel != null && !tool.dragAboveTolerance(0)) {
            d_sel.mousePressed(tool, e);
            d_sel.mouseReleased(tool, e);
        }
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        if (tool.getView() == null)
            return;
        NavtoolUtil.zoom(tool.getView(), Math.pow(1.2, -e.getPreciseWheelRotation()), new Point2d(e.getX(), e.getY()));
        tool.repaintSurface();
    }

    @Override
    public void cancel(CursorTool tool) {
        d_active = null;
    }
}
