/*
 * Interactive rotation in four steps: pick the center, pick a reference direction, pick the angle,
 * then apply the transform. Func's mouse moves preview the first uncommitted step, and presses
 * commit it through setters that update the committed flag, d_step and the RotateManip properties.
 * A release can commit the reference from a drag and then run the transform. The reference and the
 * angle come from intersecting the pick ray with the plane through the center, normal to the axis
 * set at activation. RotateDisp redraws from d_step and the current properties.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.geom.Arc2D;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.manip.RotateManip;
import merlin.manip.TranslateManip;
import merlin.mv.ModelView;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class RotateTool extends ATransformTool<RotateManip> {
    private final RotateDisp d_display;

    /**
     * Unit vector from the center toward the picked reference point, lying in the plane normal to
     * the axis. It is null until the angle-base step sets it.
     */
    private Vector3d d_angleBase = null;

    /**
     * The step values rise in process order, and RotateDisp.update relies on that by drawing more
     * for each higher step.
     */
    private static final int STEP_SETBASE = 0;
    private static final int STEP_SETANGLEBASE = 1;
    private static final int STEP_SETANGLE = 2;
    private static final int STEP_TRANSFORM = 3;

    // What step of the process is currently going (set base, set angle base,
    // set angle, transform)
    private int d_step = STEP_SETBASE;
    // Whether the angle's base was not just the mouse cursor
    private boolean d_angleBaseCommitted = false;
    // Whether the transform's base was not just the mouse cursor
    private boolean d_baseCommitted = false;
    // Whether the angle was not just the mouse cursor
    private boolean d_angleCommitted = false;

    public RotateTool(ModelView view) {
        super(view, new Func());
        d_display = new RotateDisp();
    }

    public IDisplayable getDisplay() {
        return d_display;
    }

    @Override
    public void activate() {
        super.activate();
        // Reversing the view vector makes the axis point at the viewer, so the rotation happens in
        // the screen plane.
        Vector3d axis = getView().getCamera().getViewVector();
        axis.negate();
        axis.normalize();
        props().setRotateAxis(axis);
    }

    @Override
    public void update(Observable o, Object arg) {
        // The display is redrawn only on transform changes, before the base class handles the
        // notification.
        if (props().aPropChanged(TranslateManip.TRANSFORM_CHANGED)) {
            d_display.update();
        }

        super.update(o, arg);
    }

    @Override
    public void reset() {
        // Returns to the first step with nothing committed, then redraws without the reference or
        // angle.
        d_angleBase = null;

        d_angleCommitted = false;
        d_baseCommitted = false;
        d_angleBaseCommitted = false;

        d_step = STEP_SETBASE;
        d_display.update();
    }

    private void setBase(UnitPoint3D base, boolean committed) {
        // A null base, as on mouse exit, is never committed. It returns to the first step and
        // resets the manip through setBaseToCenter.
        d_baseCommitted = base != null && committed;
        d_step = base != null ? STEP_SETANGLEBASE : STEP_SETBASE;

        if (base == null) {
            props().setBaseToCenter();
        } else {
            props().setBase(base);
        }
    }

    private void setAngleBase(Vector3d base, boolean committed) {
        d_angleBase = base;
        d_angleBaseCommitted = committed && base != null;
        // Advances only for a non-null direction. It redraws because the display reads d_angleBase
        // directly.
        d_step = d_angleBase != null ? STEP_SETANGLE : STEP_SETANGLEBASE;
        d_display.update();
    }

    private void setAngle(UnitDouble angle, boolean committed) {
        d_angleCommitted = angle != null && committed;
        // A null angle means the ray missed the plane or hit the center. It keeps this step and
        // previews zero degrees, so no rotation is shown.
        d_step = angle == null ? STEP_SETANGLE : STEP_TRANSFORM;
        if (angle == null) {
            angle = new UnitDouble(0, NonSI.DEGREE_ANGLE);
        }

        props().setAngle(angle);
    }

    /**
     * Calculates the vector from the center of the transformation to the mouse
     * point. This vector lies in the plane for the angle, and thus gives
     * the base of the angle.
     */
    private Vector3d getAngleBase(UnitPoint3D base, Point3d arg) {
        Vector3d ray = props().getAxis();
        Point3d origin = base.getPoint3dValue(Geometry.LENGTH_UNIT);
        // Plane through the center with the axis as normal; the pick ray's hit on it gives the
        // reference direction.
        Plane3d plane = new Plane3d(ray, origin);

        CursorTool.Ray pickRay = getPickRay(arg);
        Point3d inter = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir, plane, 1e-6);
        // Null when the ray is parallel to the plane or lands on the center, where no direction is
        // defined.
        if (inter != null && !origin.epsilonEquals(inter, 1e-6)) {
            Vector3d newAngleBase = Util3D.vectorN(origin, inter);
            return newAngleBase;
        } else {
            return null;
        }
    }

    private void updateAngleBase(boolean committed) {
        UnitPoint3D base = props().getBase();
        // Moves read getP1().referenceSnap, while presses read getP0().
        setAngleBase(getAngleBase(base, getP1().referenceSnap), committed);
    }

    private UnitDouble getAngle(UnitPoint3D base, Point3d arg) {
        Vector3d normal = props().getAxis();
        Vector3d angleBase = d_angleBase;
        Point3d origin = base.getPoint3dValue(Geometry.LENGTH_UNIT);
        Plane3d plane = new Plane3d(normal, origin);

        CursorTool.Ray pickRay = getPickRay(arg);
        Point3d inter = Inter3D.linePlaneIntersection(pickRay.begin, pickRay.dir, plane, 1e-6);
        if (inter != null && !origin.epsilonEquals(inter, 1e-6)) {
            Vector3d curAngleBase = Util3D.vectorN(origin, inter);

            // Angle from the stored reference to the current direction, measured about the axis,
            // in radians. d_angleBase is non-null here because this is only reached after the
            // reference is committed.
            double angle = Util3D.angle(angleBase, curAngleBase, normal);
            return new UnitDouble(angle, SI.RADIAN);
        } else {
            return null;
        }
    }

    private void updateAngle(boolean committed) {
        UnitPoint3D base = props().getBase();
        setAngle(getAngle(base, getP1().referenceSnap), committed);
    }

    public class RotateDisp extends GenericActor {
        public RotateDisp() {
            setPointSize(10);
            setLineWidth(2);
        }

        /**
         * Returns where the ray from p1 along dir leaves the view frustum, so lines appear
         * endless. It takes the first frustum face polygon hit ahead of p1 (t > 1e-6) inside its
         * bounds, or else a point 1e20 along dir.
         */
        private Point3d getInfP2(Point3d p1, Vector3d dir) {
            // Find the point in a really far direction.
            Point3d[][] faces = getView().getFrustum().getFaces();
            for (Point3d[] face : faces) {
                Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(face));
                if (plane == null)
                    continue;
                double f = Inter3D.linePlaneIntersectionT(p1, dir, plane, 1e-6);
                if (Double.isNaN(f) || theUtil.le0(f, 1e-6))
                    continue;
                Point3d p2 = Util3D.linePoint(p1, dir, f);
                if (Inter3D.pointInPoly(1e-6, p2, face))
                    return p2;
            }

            dir = Util3D.normalize(dir);
            final double MAGNITUDE = 1e20;

            dir.scale(MAGNITUDE);
            Point3d p2 = Util3D.add(p1, dir);
            return p2;
        }

        public void update() {
            resetData();

            // Step 1 and above draw the red center, step 2 and above the red reference line, and
            // step 3 the green rotated line and the blue arc.
            if (d_step > 0) {
                final Point3d origin = props().getBase().getPoint3dValue(Geometry.LENGTH_UNIT);
                addPoint(origin, Color.RED);

                if (d_step > 1) {
                    // Copied so that normalising and rotating it leaves d_angleBase untouched.
                    final Vector3d angleAxis = new Vector3d(d_angleBase);
                    angleAxis.normalize();

                    addLine(origin, getInfP2(origin, angleAxis), Color.RED);

                    if (d_step > 2) {
                        // Draw the goal axis
                        Vector3d goalNormal = props().getAxis();
                        assert goalNormal != null;
                        double angle = props().getAngle().getValue(Geometry.ANGLE_UNIT);
                        AxisAngle4d newAngle = new AxisAngle4d(goalNormal, angle);

                        Matrix4d mat = new Matrix4d();
                        mat.set(newAngle);
                        // The reference is rotated about the axis by the current angle to give the
                        // goal direction.
                        mat.transform(angleAxis);

                        addLine(origin, getInfP2(origin, angleAxis), Color.GREEN);

                        // Draw the arc of the goal axis
                        {
                            // 25 screen units converted to a world length at the center, so the
                            // arc keeps the same on-screen size when zooming.
                            double largeRadius = getView().screenToWorld(25.0, origin);
                            Vector3d ab1 = d_angleBase;

                            Vector3d axis = props().getAxis();
                            {

                                // We want to draw an arc at `origin', starting along the
                                // angle base, around `axis'
                                Vector3d cb1 = Util3D.cross(axis, ab1);

                                // Since we'll be drawing the circle at the origin, we only have to
                                // convert
                                // it to a world matrix, not a camera matrix
                                Matrix4d circleTransform = Util.translateMat(origin.x, origin.y, origin.z);
                                // The columns are the reference ab1, cb1 = axis × ab1, and the
                                // axis, after a translation to the center. This maps a flat arc in
                                // the x/y plane into the rotation plane, starting along the
                                // reference.
                                circleTransform.mul(new Matrix4d(ab1.x, cb1.x, axis.x, 0, ab1.y, cb1.y, axis.y, 0, ab1.z, cb1.z, axis.z,
                                        0, 0, 0, 0, 1));

                                // Make the circle
                                double circleAngle = angle;
                                double angleEpsilon = 0.1;
                                // The arc spans from 0 to the current angle, with the direction
                                // flag taken from its sign. It is then turned into line segments
                                // with a 0.1 tolerance for drawing.
                                Arc2D.Double flatCircle = ShapeUtil.newCircularArc(0, 0, largeRadius, 0, circleAngle, circleAngle >= 0);
                                for (LineSeg seg : (List<LineSeg>) (List) GeomUtil.convertToLineSegs(angleEpsilon, new ShapeGeom(flatCircle,
                                        circleTransform)))
                                    addLine(seg.p1, seg.p2, Color.BLUE);
                            }
                        }
                    }
                }
            }

            // finalizeData is called before repainting so the rebuilt points and lines are shown.
            finalizeData();
            repaintSurface();
        }
    }

    /**
     * Handlers act only on the tool passed in. Each branches on the committed flags, so an event
     * touches only the first uncommitted step.
     */
    protected static class Func extends ATransformTool.Func<RotateManip, RotateTool> {
        @Override
        public void mouseExited(RotateTool tool, MouseEvent event) {
            if (!tool.d_baseCommitted) {
                // Leaving the view drops an uncommitted center preview back to the manip's center.
                tool.setBase(null, false);
            }
        }

        @Override
        public void mouseMoved(RotateTool tool, MouseEvent event) {
            if (!tool.d_baseCommitted) {
                tool.setBase(tool.getFirstPoint(false), false);
            } else if (!tool.d_angleBaseCommitted) {
                tool.updateAngleBase(false);
            } else {
                // Once the angle is committed, moves still recompute it and keep it marked
                // committed.
                tool.updateAngle(tool.d_angleCommitted);
            }
        }

        @Override
        public void mousePressed(RotateTool tool, MouseEvent event) {
            if (event.getButton() == MouseEvent.BUTTON1) {
                if (!tool.d_baseCommitted) {
                    tool.setBase(tool.getFirstPoint(true), true);
                } else if (!tool.d_angleBaseCommitted) {
                    tool.setAngleBase(tool.getAngleBase(tool.props().getBase(), tool.getP0().referenceSnap), true);
                } else {
                    tool.setAngle(tool.getAngle(tool.props().getBase(), tool.getP0().referenceSnap), true);
                }
            }
        }

        @Override
        public void mouseReleased(RotateTool tool, MouseEvent event) {
            if (event.getButton() == MouseEvent.BUTTON1) {
                // The angle-base update and the transform run between pause() and resume() on the
                // manip properties.
                tool.props().pause();
                if (tool.d_baseCommitted && !tool.d_angleBaseCommitted) {
                    // In a press-drag-release, the press commits the center and a drag beyond
                    // tolerance commits the reference from the release point, so one gesture sets
                    // both.
                    if (tool.dragAboveTolerance(0)) {
                        tool.updateAngleBase(true);
                    }
                }

                // The transform runs only when the manip properties report it can, whatever step
                // the flags are at.
                if (tool.props().canTransform()) {
                    tool.props().transform(event.getComponent());
                }

                tool.props().resume();
            }
        }

    }

}
