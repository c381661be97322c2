/*
 * Drives a transform manipulator from the model view. Activation loads the data's valid transform
 * objects into the manipulator as its selection with no copies, and deactivation empties that
 * selection. While the tool is active, Ctrl held on any key event sets one copy and otherwise
 * none, and the tool finishes when the manipulator reports that the objects were transformed or
 * the operation was cancelled. Subclasses turn cursor positions into 3D points through
 * getFirstPoint and getNextPoint.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.geom.Geometry;
import merlin.manip.ATransformManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.nativebuffered.Camera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitPoint3D;

public abstract class ATransformTool<T extends ATransformManip>
        extends MerlinTool<T> {

	public ATransformTool(ModelView view, Func<T, ? extends ATransformTool<T>> func) {
        super(view, func);
	}

    @Override
    public void cancel() {
        // The manipulator is cancelled before the tool resets, so its state is rolled back before
        // the superclass ends the tool.
        props().cancel();
        reset();
        super.cancel();
    }

    @Override
    public void finish() {
        reset();
        super.finish();
    }

    @Override
    public void activate() {
        super.activate();

        // Pausing batches the copy count and selection changes into one update.
        props().pause();
        props().setNumCopies(0);

        Set objs = TransformAction.getValidObjs(MerlinApp.getApp().getData());
        props().setSelection(objs);
        props().resume();
    }

    @Override
    public void deactivate() {
        props().setSelection(Collections.EMPTY_SET);
        super.deactivate();
    }

    @Override
    protected void propsChanged(T props, Object hint) {
        // Finishing here ends the tool as soon as the manipulator reports a completed transform or
        // a cancellation.
        if (props.aPropChanged(ATransformManip.OBJS_TRANSFORMED, TranslateManip.CANCELLED)) {
            finish();
        }
    }

    private void updateCopyMode(int modifiers) {
        boolean copyMode = false;
        // Ctrl held means copy mode: one copy instead of moving the originals.
        copyMode = testBit(modifiers, KeyEvent.CTRL_DOWN_MASK);
        props().setNumCopies(copyMode ? 1 : 0);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        pauseRepaint();
        super.keyPressed(e);
        updateCopyMode(e.getModifiersEx());
        resumeRepaint();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        super.keyReleased(e);
        updateCopyMode(e.getModifiersEx());
        resumeRepaint();
    }

    /**
     * setPick chooses the press point (P0) rather than the current point (P1). A snapped point is
     * used as is; otherwise the point is begin plus half the pick ray direction, e.g. begin
     * (0,0,10) and dir (0,0,-4) give (0,0,8).
     */
    protected UnitPoint3D getFirstPoint(boolean setPick) {
        Point3d pt;
        if (setPick) {
            pt = getP0().referenceSnap;
            if (getP0().isSnapped()) {
                return new UnitPoint3D(pt, Geometry.LENGTH_UNIT);
            }
        }
        else {
            pt = getP1().referenceSnap;
            if (getP1().isSnapped()) {
                return new UnitPoint3D(pt, Geometry.LENGTH_UNIT);
            }
        }
        
        CursorTool.Ray r = getPickRay(pt);
        Point3d p = Util3D.add(r.begin, Util3D.scale(r.dir, 0.5));

        return new UnitPoint3D(p, Geometry.LENGTH_UNIT);
    }
    
    /**
     * In a perspective camera with keepPoint, pt is returned directly. Otherwise the pick ray
     * through pt is intersected with a plane through src facing the camera; e.g. view vector
     * (0,0,-2) normalizes to (0,0,-1), negates to (0,0,1), giving a horizontal plane at src's
     * height.
     */
    protected UnitPoint3D getNextPoint(UnitPoint3D src, Point3d pt, boolean keepPoint) {
        Camera c = getView().getCamera();
        if (c instanceof PerspectiveCamera && keepPoint) {
            return new UnitPoint3D(pt, Geometry.LENGTH_UNIT);
        }

        Vector3d viewDir = c.getViewVector();
        viewDir.normalize();
        viewDir.negate();
        Plane3d refPlane = new Plane3d(viewDir, src.getPoint3dValue(Geometry.LENGTH_UNIT));

        CursorTool.Ray r = getPickRay(pt);
        Point3d iPt = Inter3D.linePlaneIntersection(r.begin, r.dir, refPlane, 1e-6);

        // The plane faces the camera, so the pick ray is expected to cross it.
        assert iPt != null;
        return new UnitPoint3D(iPt, Geometry.LENGTH_UNIT);
    }
    
    protected static class Func<PropT extends ATransformManip, ToolT extends ATransformTool<PropT>>
            extends AToolFunction<ToolT> {
    	@Override
    	public Cursor getCursor(ToolT tool) {
    		return null;
    	}

    	@Override
        public void mousePressed(ToolT tool, MouseEvent e) {
        }

    	@Override
        public void mouseReleased(ToolT tool, MouseEvent e) {
        }

    	@Override
        public void mouseMoved(ToolT tool, MouseEvent e) {
        }

    	@Override
        public void mouseDragged(ToolT tool, MouseEvent e) {
            // Dragging is handled as plain movement, so the manipulator follows the cursor either
            // way.
            tool.mouseMoved(e);
        }
    }
}
