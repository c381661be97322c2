/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): drags the manipulation handles of the selected object through a ManipMgr: press on a handle begins, dragging modifies
   (snapped, then constrained), release after a drag commits. */
package thunderheadeng.scene3d.navtools;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.View;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.scene3d.picking.PointConstraint;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.Pair;

public class ManipFunc extends AToolFunction<CursorTool> {
    private final IToolController d_ctl;
    private final ManipMgr d_mgr;
    private final GeomPicker d_picker;
    private final int d_tolPx;
    private final IUnitSrc d_units;
    private boolean d_dragged;

    public ManipFunc(IToolController ctl, ManipMgr mgr, GeomPicker picker, int pixelTol, IUnitSrc lengthUnits) {
        d_ctl = ctl;
        d_mgr = mgr;
        d_picker = picker;
        d_tolPx = pixelTol;
        d_units = lengthUnits;
    }

    public ManipMgr getManipMgr() {
        return d_mgr;
    }

    /** The handle under a screen point, or null. */
    public Pair<IHandle, Point3d> findHandle(View view, Point2d sc) {
        if (d_picker == null || view == null || d_mgr.getCurrentHandles().isEmpty())
            return null;
        List<IsectInfo> hits = d_picker.pickPoints(view, sc, d_tolPx, SnapMode.FILTERED_ONE_PASS, new DefaultFilter(IHandle.class));
        for (IsectInfo i : hits) {
            if (i.obj instanceof IHandle && d_mgr.getCurrentHandles().contains(i.obj))
                return new Pair<>((IHandle) i.obj, i.isectPoint);
        }
        return null;
    }

    public boolean isOverHandle(CursorTool tool, MouseEvent e) {
        return findHandle(tool.getView(), new Point2d(e.getX(), e.getY())) != null;
    }

    @Override
    public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
        return new Pair<>(SnapMode.NONE, null);
    }

    @Override
    public String getStatusMessage(CursorTool tool) {
        Point3d p = d_mgr.isManipulating() ? d_mgr.getManipLast() : null;
        if (p == null && d_mgr.isManipulating())
            p = d_mgr.getManipBegin();
        return p != null ? "Handle: " + tool.toString(p) : "";
    }

    @Override
    public void mousePressed(CursorTool tool, MouseEvent e) {
        d_dragged = false;
        if (e.getButton() != MouseEvent.BUTTON1)
            return;
        Pair<IHandle, Point3d> h = findHandle(tool.getView(), new Point2d(e.getX(), e.getY()));
        if (h == null) {
            if (d_mgr.isManipulating())
                d_mgr.end(false);
            return;
        }
        if (d_mgr.isManipulating() && d_mgr.getSelectedHandle() == h.v1)
            return;
        if (d_mgr.isManipulating())
            d_mgr.end(false);
        d_mgr.begin(h.v1, h.v2);
    }

    @Override
    public void mouseDragged(CursorTool tool, MouseEvent e) {
        if (!d_mgr.isManipulating() || !tool.isDragging(MouseEvent.BUTTON1))
            return;
        Point3d p = locate(tool, new Point2d(e.getX(), e.getY()));
        if (p == null)
            return;
        d_dragged = true;
        d_mgr.modify(p);
        tool.repaintSurface();
    }

    @Override
    public void mouseReleased(CursorTool tool, MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON1 || !d_mgr.isManipulating())
            return;
        if (d_dragged && tool.dragAboveTolerance(0))
            d_mgr.end(d_mgr.isModified());
        d_dragged = false;
        tool.repaintSurface();
    }

    @Override
    public void cancel(CursorTool tool) {
        if (d_mgr.isManipulating())
            d_mgr.end(false);
    }

    /** The new handle location under the mouse: the best snap (handle's filter) or the ray on the constraint, then constrained. */
    private Point3d locate(CursorTool tool, Point2d sc) {
        View view = tool.getView();
        IHandle h = d_mgr.getSelectedHandle();
        ISnapConstraint c = d_mgr.getManipConstraint();
        Pair<SnapMode, IIsectFilter> pf = h != null ? h.getPickFilter() : null;
        SnapMode mode = pf != null && pf.v1 != null ? pf.v1 : SnapMode.ANY;
        IIsectFilter filter = pf != null ? pf.v2 : null;
        Point3d p = null;
        if (d_picker != null) {
            List<IsectInfo> hits = d_picker.pickPoints(view, sc, d_tolPx, mode, filter);
            for (IsectInfo i : hits) {
                if (!(i.obj instanceof IHandle) && !d_mgr.isManipulating(i.obj)) {
                    p = new Point3d(i.isectPoint);
                    break;
                }
            }
        }
        if (p == null) {
            Point3d a = view.screenToWorld(new Point3d(sc.x, sc.y, 0));
            Point3d b = view.screenToWorld(new Point3d(sc.x, sc.y, 1));
            Vector3d dir = new Vector3d();
            dir.sub(b, a);
            dir.normalize();
            if (c instanceof LineConstraint)
                p = ((LineConstraint) c).nearestToRay(a, dir);
            else if (c instanceof PlanarConstraint)
                p = ((PlanarConstraint) c).intersectRay(a, dir);
            if (p == null) {
                Point3d base = d_mgr.getManipLast() != null ? d_mgr.getManipLast() : d_mgr.getManipBegin();
                if (base == null)
                    return null;
                Vector3d n = view.getCamera().getForward();
                n.negate();
                p = new PlanarConstraint(new Plane3d(n, base)).intersectRay(a, dir);
            }
        }
        if (p != null && c != null && !(c instanceof PointConstraint))
            p = c.snapPoint(p);
        return p;
    }
}
