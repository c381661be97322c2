/*
 * Lets the user pick two points on rooms in the model view and splits those rooms along the
 * segment between them. The nested Func handles the mouse: a first snapped left click stores the
 * start intersections, and mouse moves track the end point and redraw a yellow stippled preview
 * line through updateGraphics. A second snapped left click stores the end and calls
 * commitPickPoints. That method builds an operation that projects the segment onto rooms under a
 * read lock. Then, under a write lock and one undo step, it adds the boundary to each room and
 * replaces any room that falls into several pieces.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class ThinWallTool extends AMerlinTool {
    private final MerlinData d_data;
    private final ModelScene d_scene;

    private final GenericActor d_actor;

    // isects
    private Collection<IsectInfo> d_p0Isects = null;

    /**
     * Snap intersections for the end point. These are null until the pointer snaps after a start
     * exists. Only the first element's isectPoint is used, by both the preview and the split.
     */
    private Collection<IsectInfo> d_p1Isects = null;

    public ThinWallTool(ModelView mv, MerlinData data) {
        super(mv, new Func());
        d_data = data;

        d_scene = mv.getMainScene();

        d_actor = new GenericActor();
        d_actor.setColor(Color.YELLOW);
        d_actor.setLineWidth(3.0);
        d_actor.setLineStipplePattern(1, (short) 0xFF00);
        d_actor.setPointSize(10.0);

        // The filter passes the EgressRoom class, so picks snap only to rooms.
        setSnapInfo(
                SnapMode.FILTERED_TWO_PASS,
                new DefaultFilter(new Class[] {EgressRoom.class}));
    }

    @Override
    public void cancel() {
        cancelPickPoints();
        super.cancel();
    }

    @Override
    public void activate() {
        // The actor is added here and removed in deactivate, so the preview is drawn only while
        // the tool is active.
        d_scene.addRenderableObjects(d_actor);
        super.activate();
    }

    @Override
    public void deactivate() {
        d_scene.removeRenderableObjects(d_actor);
        super.deactivate();
    }

    private void commitPickPoints(MouseEvent me) {
        // The fields are copied into locals because resetIsects below nulls them. The operation
        // must keep the picked points after that happens.
        final Collection<IsectInfo> p0Isects = d_p0Isects;
        final Collection<IsectInfo> p1Isects = d_p1Isects;

        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                List projRoomInfo = new ArrayList();
                data.beginRead();
                try {
                    // Fills projRoomInfo from the two picked points while only a read lock is
                    // held. Nothing is modified until the write lock below is taken.
                    RoomToolUtil.project(
                            data,
                            p0Isects.iterator().next().isectPoint,
                            p1Isects.iterator().next().isectPoint,
                            projRoomInfo);
                } finally {
                    data.endRead();
                }

                // Becomes true once at least one room entry has been handled. It is passed to
                // Undo.end, so an empty projection closes the undo step with false.
                boolean complete = false;

                data.beginWrite();
                Undo.begin(Intl.intl("Room Split"));
                try {
                    Map<?, ?> roomBoundaryMap =
                            RoomToolUtil.convertToMap(projRoomInfo);

                    for (Map.Entry<?, ?> entry :
                            roomBoundaryMap.entrySet()) {
                        EgressRoom room = (EgressRoom) entry.getKey();

                        // Records the room's state before addBoundary changes it, so undo can
                        // restore it.
                        Undo.insertUndoEntry_restore(data, room);
                        List split = room.addBoundary((Collection) entry.getValue());

                        // When the room comes back in more than one piece, the original is removed
                        // from its parent composite and the pieces are added. The undo entries are
                        // the inverse steps: add back the removed room, and delete the new pieces.
                        if (split.size() > 1) {
                            Composite c = (Composite) data.hierarchy.getParent(room);

                            Undo.insertUndoEntry_add(data, room);
                            c.remove(room);
                            Undo.insertUndoEntry_delete(data, c, split);
                            RoomUtil.assignSeparatedProps(split);
                            c.addAll(split);
                        }

                        complete = true;
                    }

                } finally {
                    Undo.end(data, complete);
                    data.endWrite();
                }
            }
        };
        UIHook.run(me.getComponent(), "ThinWallTool.commitPickPoints", op, UIHook.RETAIN_MODELESS_OPS);
        resetIsects();
    }

    private void cancelPickPoints() {
        resetIsects();
        updateGraphics();
    }

    private void resetIsects() {
        d_p1Isects = null;
        d_p0Isects = null;
    }

    private void updateGraphics() {
        d_actor.resetData();

        // If either pick is missing, the actor is left empty so no line is drawn. finalizeData is
        // still called after the reset.
        if (d_p0Isects == null || d_p1Isects == null) {
            // leave data empty in this case
        } else {
            Point3d p0 = d_p0Isects.iterator().next().isectPoint;
            Point3d p1 = d_p1Isects.iterator().next().isectPoint;

            d_actor.addLine(p0, p1);
        }

        d_actor.finalizeData();
    }

    protected static class Func extends AToolFunction<ThinWallTool> {
        @Override
        public Cursor getCursor(ThinWallTool tool) {
            return null;
        }

        @Override
        public void mouseDragged(ThinWallTool mt, MouseEvent me) {
            // no-op
        }

        @Override
        public void mousePressed(ThinWallTool tool, MouseEvent me) {
            // no-op
        }

        @Override
        public void mouseMoved(ThinWallTool tool, MouseEvent me) {
            // Before a start point exists, moves only repaint. After that, an unsnapped pointer
            // sets the end to null, which hides the preview line.
            if (tool.d_p0Isects != null) {
                tool.d_p1Isects =
                        tool.getP1().isSnapped()
                                ? tool.getP1().snaps
                                : null;

                tool.updateGraphics();
            }

            tool.repaintSurface();
        }

        @Override
        public void mouseReleased(ThinWallTool tool, MouseEvent me) {
            // A release that ends a drag is ignored.
            if (!tool.dragAboveTolerance(0)) {
                // Any button other than the left clears both picks. It returns before
                // repaintSurface is called.
                if (me.getButton() != MouseEvent.BUTTON1) {
                    tool.cancelPickPoints();
                    return;
                } else if (tool.d_p0Isects == null) {
                    if (tool.getP1().isSnapped()) {
                        tool.d_p0Isects = tool.getP1().snaps;
                    }
                } else {
                    // A left click that does not snap leaves the state unchanged but still
                    // redraws. A snapped one commits the split and finishes the tool.
                    if (tool.getP1().isSnapped()) {
                        tool.d_p1Isects = tool.getP1().snaps;
                        tool.commitPickPoints(me);

                        // all points are picked, finish tool
                        tool.finish();
                    }
                }

                tool.updateGraphics();

                tool.repaintSurface();
            }
        }

        @Override
        public String getStatusMessage(ThinWallTool tool) {
            if (!tool.getP1().isSnapped()) {
                return super.getStatusMessage(tool);
            } else {
                Collection<IsectInfo> isects = tool.getP1().snaps;
                // The number of the point being picked. For example, the message reads "Point 1"
                // before the start is stored and "Point 2" after.
                int i = tool.d_p0Isects == null ? 1 : 2;

                if (!isects.isEmpty()) {
                    IsectInfo ii = isects.iterator().next();
                    return String.format(Intl.intl("Point %1$d: %2$s"), i,
                            tool.toString(ii.isectPoint));
                } else {
                    return "";
                }
            }
        }
    }
}
