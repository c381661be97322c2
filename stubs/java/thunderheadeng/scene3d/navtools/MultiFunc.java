/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): the select/edit tool: left button drags a handle when one is under the cursor (else selects), right and middle buttons
   run their own functions (a right click without a drag selects, e.g. for the context menu), the wheel zooms. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.vecmath.Point2d;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MultiFunc extends AToolFunction<CursorTool> {
    private final IToolFunction d_manip;
    private final IToolFunction d_select;
    private final IToolFunction d_right;
    private final IToolFunction d_middle;
    private IToolFunction d_active;

    public MultiFunc(IToolFunction manip, IToolFunction select, IToolFunction rightBtn, IToolFunction middleBtn) {
        d_manip = manip;
        d_select = select;
        d_right = rightBtn;
        d_middle = middleBtn;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
        return new Pair<>(SnapMode.NONE, null);
    }

    @Override
    public Cursor getCursor(CursorTool tool) {
        return d_manip instanceof ManipFunc && ((ManipFunc) d_manip).getManipMgr().isManipulating() ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : null;
    }

    @Override
    public String getStatusMessage(CursorTool tool) {
        if (d_active != null)
            return d_active.getStatusMessage(tool);
        return d_manip != null ? d_manip.getStatusMessage(tool) : "";
    }

    private IToolFunction choose(CursorTool tool, MouseEvent e) {
        switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                if (d_manip instanceof ManipFunc) {
                    ManipFunc mf = (ManipFunc) d_manip;
                    if (mf.isOverHandle(tool, e) || mf.getManipMgr().isManipulating())
                        return d_manip;
                }
                return d_select;
            case MouseEvent.BUTTON2:
                return d_middle;
            case MouseEvent.BUTTON3:
                return d_right;
            default:
                return null;
        }
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_active = choose(tool, e);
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
        // a right click without a drag selects (e.g. for the context menu)
        if (e.getButton() == MouseEvent.BUTTON3 && f != d_select && d_select != null && !tool.dragAboveTolerance(0)) {
            d_select.mousePressed(tool, e);
            d_select.mouseReleased(tool, e);
        }
    }

    @Override
    public void mouseMoved(CursorTool tool, MouseEvent e) {
        if (d_manip != null)
            d_manip.mouseMoved(tool, e);
    }

    @Override
    public void mouseExited(CursorTool tool, MouseEvent e) {
        if (d_active != null)
            d_active.mouseExited(tool, e);
    }

    @Override
    public void mouseWheelMoved(CursorTool tool, MouseWheelEvent e) {
        if (tool.getView() == null)
            return;
        NavtoolUtil.zoom(tool.getView(), Math.pow(1.2, -e.getPreciseWheelRotation()), new Point2d(e.getX(), e.getY()));
        tool.repaintSurface();
    }

    @Override
    public void keyPressed(CursorTool tool, KeyEvent e) {
        if (d_active != null)
            d_active.keyPressed(tool, e);
    }

    @Override
    public void keyReleased(CursorTool tool, KeyEvent e) {
        if (d_active != null)
            d_active.keyReleased(tool, e);
    }

    @Override
    public void cancel(CursorTool tool) {
        d_active = null;
        for (IToolFunction f : new IToolFunction[] {d_manip, d_select, d_right, d_middle}) {
            if (f != null)
                f.cancel(tool);
        }
    }
}
