/*
 * Interactive move tool in which the user picks a start point and then an end point. Their
 * difference is written to the TranslateManip move vector, and TranslateDisp draws the pair as a
 * red point and line. Each point has a committed flag: an uncommitted point follows the cursor on
 * every move, while a click commits it. The manip's transform changes feed back through update()
 * so the end point stays in step with the move vector.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Observable;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitPoint3D;

public class TranslateTool extends ATransformTool<TranslateManip> {
    /**
     * Start and end of the move in model units; each is null until chosen.
     */
    private UnitPoint3D d_p1;
    private UnitPoint3D d_p2;
    private boolean d_p1Committed;
    private boolean d_p2Committed;

    private final TranslateDisp d_disp = new TranslateDisp();

    public TranslateTool(ModelView mv) {
        super(mv, new Func());
    }

    public IDisplayable getDisplay() {
        return d_disp;
    }

    @Override
    public void update(Observable o, Object arg) {
        // When the manip transform changes after the start is fixed, the end is rebuilt as start
        // plus the manip's move vector. Its existing committed flag is kept.
        if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED)) {
            if (d_p1Committed) {
                UnitPoint3D deltaXY = props().getMoveVec();
                if (deltaXY != null) {
                    setP2(d_p1.add(deltaXY), d_p2Committed);
                }
            }
        }

        super.update(o, arg);
    }

    @Override
    public void reset() {
        d_p1 = d_p2 = null;
        d_p1Committed = d_p2Committed = false;
        d_disp.update();
    }

    private void setP1(UnitPoint3D p1, boolean committed) {
        d_p1 = p1;
        d_p1Committed = committed;
        d_disp.update();
    }

    private void setP2(UnitPoint3D p2, boolean committed) {
        d_p2 = p2;
        d_p2Committed = committed;

        // Needs d_p1 set. For example, p1 (1,2,0) and p2 (4,6,0) give a move vector of (3,4,0).
        UnitPoint3D deltaXY = d_p2.sub(d_p1);
        props().setMoveVec(deltaXY);
        d_disp.update();
    }

    public class TranslateDisp extends GenericActor {
        public TranslateDisp() {
            setPointSize(10);
            setLineWidth(2);
        }

        public void update() {
            // The geometry is rebuilt from scratch on every call. It draws nothing without p1, a
            // lone point with only p1, and a point plus a line once p2 exists.
            resetData();

            if (d_p1 != null) {
                Point3d pd1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
                addPoint(pd1, Color.RED);
                if (d_p2 != null) {
                    Point3d pd2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
                    addLine(pd1, pd2, Color.RED);
                }
            }

            finalizeData();
            repaintSurface();
        }
    }

    protected static class Func extends ATransformTool.Func<TranslateManip, TranslateTool> {
        @Override
        public void mouseExited(TranslateTool tool, MouseEvent me) {
            // Removes the cursor-following start preview when the mouse leaves, but leaves a
            // clicked start in place.
            if (!tool.d_p1Committed) {
                tool.setP1(null, false);
            }
        }

        @Override
        public void mouseMoved(TranslateTool tool, MouseEvent me) {
            // Before the first click the start point tracks the cursor. Afterwards the end point
            // is found relative to p1, using the getP1 snap reference.
            if (!tool.d_p1Committed) {
                UnitPoint3D pd = tool.getFirstPoint(false);
                tool.setP1(pd, false);
            } else {
                UnitPoint3D pd1 = tool.d_p1;
                Point3d p1 = tool.getP1().referenceSnap;
                UnitPoint3D pd2 = tool.getNextPoint(pd1, p1, tool.getP1().isSnapped());
                tool.setP2(pd2, false);
            }
        }

        @Override
        public void mousePressed(TranslateTool tool, MouseEvent me) {
            // Only the left button counts. The first press commits the start, and a later press
            // commits the end using the getP0 snap data.
            if (me.getButton() == MouseEvent.BUTTON1) {
                if (!tool.d_p1Committed) {
                    UnitPoint3D pp = tool.getFirstPoint(true);
                    tool.setP1(pp, true);
                } else {
                    UnitPoint3D pd1 = tool.d_p1;
                    Point3d p1 = tool.getP0().referenceSnap;
                    UnitPoint3D pd2 = tool.getNextPoint(pd1, p1, tool.getP0().isSnapped());
                    tool.setP2(pd2, true);
                }
            }
        }

        @Override
        public void mouseReleased(TranslateTool tool, MouseEvent me) {
            if (me.getButton() == MouseEvent.BUTTON1) {
                tool.props().pause();

                // A drag beyond tolerance 0 commits the end on release, so a single
                // press-drag-release sets both points. The transform is applied only when the
                // props report it can be.
                if (tool.dragAboveTolerance(0)) {
                    UnitPoint3D pd1 = tool.d_p1;
                    Point3d p1 = tool.getP1().referenceSnap;
                    UnitPoint3D pd2 = tool.getNextPoint(pd1, p1, tool.getP1().isSnapped());
                    tool.setP2(pd2, true);
                }

                if (tool.props().canTransform()) {
                    tool.props().transform(me.getComponent());
                }

                tool.props().resume();
            }
        }
    }
}
