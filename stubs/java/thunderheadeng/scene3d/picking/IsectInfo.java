/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): one pick/snap candidate. */
package thunderheadeng.scene3d.picking;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IPrimitive;

public class IsectInfo {
    public final GeomType type;
    public final Object obj;
    /** The world point hit. */
    public final Point3d isectPoint;
    public final IPrimitive boundary;
    /** The hit in screen coordinates (x, y pixels, z depth), when known. */
    public final Point3d screenPoint;

    public IsectInfo(GeomType type, Object obj, Point3d isectPoint, IPrimitive boundary, Point3d screenPoint) {
        this.type = type;
        this.obj = obj;
        this.isectPoint = isectPoint;
        this.boundary = boundary;
        this.screenPoint = screenPoint;
    }

    @Override
    public String toString() {
        return "IsectInfo[" + type + ", " + obj + ", " + isectPoint + "]";
    }
}
