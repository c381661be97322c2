/*
 * Lets the user define a planar object by two points picked on the working plane. The mouse
 * handlers in Func move the builder's first point until it is committed by a press, then move and
 * commit the second point. A release completes the builder as soon as it reports that it can, and
 * then ends the tool. The status text follows the same stages through the subclass's one-point and
 * two-point messages.
 */
package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.ATwoPointBuilder;
import merlin.mv.ModelView;

public abstract class ANewTwoPointTool<T extends ATwoPointBuilder> extends NewPlanarGeomTool<T> {

    public ANewTwoPointTool(ModelView mv) {
        super(mv, new Func<T>());
    }

    /**
     * Drag tolerance mode passed to dragAboveTolerance on mouse release.
     */
    protected abstract int getTolMode();

    @Override
    protected String getStatusMessage() {
        // When the first point has no location yet, the current add location stands in for it, so
        // the message still shows where the cursor is.
        Point3d pt = getLoc(props().getP1());
        if (pt == null) {
            pt = getAddLoc();
        }

        if (!props().isP1Committed()) {
            return getOnePointMessage(pt);
        }

        // With the first point committed but no second location, the generic superclass message is
        // shown.
        Point3d pt2 = getLoc(props().getP2());
        if (pt2 == null) {
            return super.getStatusMessage();
        }

        return getTwoPointMessage(pt, pt2);
    }

    protected abstract String getOnePointMessage(Point3d p);

    protected abstract String getTwoPointMessage(Point3d p, Point3d q);

    protected static class Func<PropT extends ATwoPointBuilder>
            extends NewPlanarGeomTool.Func<PropT, ANewTwoPointTool<PropT>> {

    	@Override
        public void mousePressed(ANewTwoPointTool<PropT> tool, MouseEvent e) {
            // The first press commits P1; each later press commits P2 at the cursor's planar
            // location.
            Point2d ipt = tool.getPlanarAddLoc();
            if (!tool.props().isP1Committed()) {
                tool.props().setP1(ipt, true);
            }
            else {
                tool.props().setP2(ipt, true);
            }
        }

    	@Override
        public void mouseReleased(ANewTwoPointTool<PropT> tool, MouseEvent e) {
            boolean endJob = false;
            tool.props().pause();
            // A drag past the tolerance commits P2 at the release point, so press, drag and
            // release defines both points in one gesture, while a plain click leaves P2
            // uncommitted.
            if (tool.dragAboveTolerance(tool.getTolMode())) {
                Point2d ipt = tool.getPlanarAddLoc();
                tool.props().setP2(ipt, true);
            }

            if (tool.props().canComplete()) {
                // The builder is paused while it changes and resumed before finish, so its
                // notifications go out first and the tool only ends after that.
                tool.props().complete(e.getComponent());
                endJob = true;
            }
            
            tool.props().resume();

            if (endJob) {
                tool.finish();
            }
        }

    	@Override
        public void mouseMoved(ANewTwoPointTool<PropT> tool, MouseEvent e) {
            Point2d ipt = tool.getPlanarAddLoc();
            // Moving previews, without committing, whichever point is still open.
            if (tool.props().isP1Committed()) {
                tool.props().setP2(ipt, false);
            }
            else {
                tool.props().setP1(ipt, false);
            }
        }
    }
}
