/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): click history of polyline tools: a release commits the current point, moves update a trailing test point. */
package thunderheadeng.scene3d.tools;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.vecmath.Point3d;

import thunderheadeng.scene3d.navtools.CursorTool;

public class MouseHistory {
    public interface IListener {
        void pointAdded(MouseHistory src, MouseHistory.Point ptInfo);
    }

    /** A point of the history. */
    public static class Point {
        public final Point3d loc;
        public final boolean committed;
        public final CursorTool.SnapInfo snap;

        public Point(Point3d loc, boolean committed, CursorTool.SnapInfo snap) {
            this.loc = loc;
            this.committed = committed;
            this.snap = snap;
        }
    }

    private final List<Point> d_committed = new ArrayList<>();
    private Point d_test;
    private boolean d_duplicatesAllowed = true;
    private final List<IListener> d_listeners = new CopyOnWriteArrayList<>();

    public MouseHistory() {
    }

    public void setDuplicatesAllowed(boolean allowed) {
        d_duplicatesAllowed = allowed;
    }

    public void addListener(IListener l) {
        d_listeners.add(l);
    }

    public void removeListener(IListener l) {
        d_listeners.remove(l);
    }

    public int committedSize() {
        return d_committed.size();
    }

    /** The committed points followed by the test point, if any. */
    public List<Point3d> getAllPoints() {
        List<Point3d> rv = getCommittedPoints();
        if (d_test != null)
            rv.add(new Point3d(d_test.loc));
        return rv;
    }

    public List<Point3d> getCommittedPoints() {
        List<Point3d> rv = new ArrayList<>();
        for (Point p : d_committed)
            rv.add(new Point3d(p.loc));
        return rv;
    }

    public void reset() {
        d_committed.clear();
        d_test = null;
    }

    private void fire(Point p) {
        for (IListener l : d_listeners)
            l.pointAdded(this, p);
    }

    private boolean isDuplicate(Point3d p) {
        return !d_duplicatesAllowed && !d_committed.isEmpty() && d_committed.get(d_committed.size() - 1).loc.epsilonEquals(p, 1e-9);
    }

    /** snap: the tool's snap state, or null when the point did not snap (then no point is taken). */
    public void mousePressed(CursorTool tool, MouseEvent e, CursorTool.SnapInfo snap) {
    }

    public void mouseReleased(CursorTool tool, MouseEvent e, CursorTool.SnapInfo snap) {
        if (e.getButton() != MouseEvent.BUTTON1 || snap == null || snap.referenceSnap == null)
            return;
        Point3d loc = new Point3d(snap.referenceSnap);
        if (isDuplicate(loc))
            return;
        Point p = new Point(loc, true, snap);
        d_committed.add(p);
        d_test = null;
        fire(p);
    }

    public void mouseDragged(CursorTool tool, MouseEvent e, CursorTool.SnapInfo snap) {
        mouseMoved(tool, e, snap);
    }

    public void mouseMoved(CursorTool tool, MouseEvent e, CursorTool.SnapInfo snap) {
        if (snap == null || snap.referenceSnap == null) {
            if (d_test != null) {
                d_test = null;
                fire(null);
            }
            return;
        }
        Point3d loc = new Point3d(snap.referenceSnap);
        d_test = isDuplicate(loc) ? null : new Point(loc, false, snap);
        fire(d_test);
    }
}
