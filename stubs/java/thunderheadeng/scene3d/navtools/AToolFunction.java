/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): a tool function with do-nothing defaults. */
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.util.Pair;

public abstract class AToolFunction<T extends CursorTool> implements IToolFunction<T> {
    @Override
    public Cursor getCursor(T tool) {
        return null;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(T tool) {
        return tool.getSnapInfo();
    }

    @Override
    public boolean showDragGuides(T tool) {
        return false;
    }

    /** Default: the current location. */
    @Override
    public String getStatusMessage(T tool) {
        CursorTool.SnapInfo p1 = tool.getP1();
        if (p1 == null || p1.referenceSnap == null)
            return "";
        return "Location: " + tool.toString(p1.referenceSnap);
    }

    @Override
    public void mousePressed(T tool, MouseEvent e) {
    }

    @Override
    public void mouseReleased(T tool, MouseEvent e) {
    }

    @Override
    public void mouseMoved(T tool, MouseEvent e) {
    }

    @Override
    public void mouseDragged(T tool, MouseEvent e) {
    }

    @Override
    public void mouseExited(T tool, MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(T tool, MouseWheelEvent e) {
    }

    @Override
    public void keyPressed(T tool, KeyEvent e) {
    }

    @Override
    public void keyReleased(T tool, KeyEvent e) {
    }

    @Override
    public void cancel(T tool) {
    }
}
