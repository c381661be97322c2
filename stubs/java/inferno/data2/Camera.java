/* Stand-in for the vendor's inferno simulator library (not available): a camera written to the simulator input; properties kept in a PropertySet. */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class Camera implements IPropertySet, Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        ORTHO,
        PERSPECTIVE
    }

    public static class PTZSpec implements Serializable {
        private static final long serialVersionUID = 1L;

        public final double rangeMin;
        public final double rangeMax;
        public final double maxSpeed;

        public PTZSpec(double rangeMin, double rangeMax, double maxSpeed) {
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.maxSpeed = maxSpeed;
        }
    }

    public static final Prop<String> PROP_NAME = new Prop<>("name", "");
    public static final Prop<Type> PROP_TYPE = new Prop<>("type", Type.PERSPECTIVE);
    public static final Prop<Point3d> PROP_LOC = new Prop<>("loc", new Point3d(0, 0, 10));
    public static final Prop<Point3d> PROP_REF = new Prop<>("ref", new Point3d(0, 0, 0));
    public static final Prop<Vector3d> PROP_UP = new Prop<>("up", new Vector3d(0, 1, 0));
    public static final Prop<Double> PROP_ZOOM = new Prop<>("zoom", 1d);
    public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>("zoomLoc", new Point2d(0, 0));
    public static final Prop<Double> PROP_FOV = new Prop<>("fov", Math.toRadians(45d));
    public static final Prop<Boolean> PROP_SECURITY = new Prop<>("security", false);
    public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>("panInfo", new PTZSpec(0, 0, 0));
    public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>("tiltInfo", new PTZSpec(0, 0, 0));
    public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>("zoomInfo", new PTZSpec(1, 1, 0));
    public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>("ptzOrient", new Vector3d(0, 0, -1));

    private final int d_id;
    private final PropertySet d_props = new PropertySet();

    public Camera(int id) {
        d_id = id;
    }

    public int getId() {
        return d_id;
    }

    @Override
    public <T> T get(Prop<T> prop) {
        return d_props.get(prop);
    }

    @Override
    public <T> void set(Prop<T> prop, T value) {
        d_props.set(prop, value);
    }
}
