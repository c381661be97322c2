/*
 * Holds a 2D line segment as a Java2D Line2D and converts it into a 3D library segment in the z =
 * 0 plane. Because the line field is transient, its four endpoint coordinates are written and read
 * by hand.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;

public class LineSeg2d extends AOutlinedShape<Line2D> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so default serialization skips it and only serializeGeom and deserializeGeom
     * carry its coordinates.
     */
    public transient Line2D d_line;

    @Override
    protected IGeom convertGeom() {
        Point2D p1 = d_line.getP1();
        Point2D p2 = d_line.getP2();
        // Each endpoint keeps its x and y and gets z = 0, so (1, 2)-(3, 4) becomes (1, 2, 0)-(3,
        // 4, 0).
        return new LineSeg(new Point3d(p1.getX(), p1
                .getY(), 0), new Point3d(p2.getX(), p2.getY(), 0));
    }

    @Override
    public Line2D getShape() {
        return d_line;
    }

    @Override
    protected void serializeGeom(ObjectOutputStream out) throws IOException {
        // The order is x1, y1, x2, y2, and deserializeGeom reads in exactly this order, so the two
        // methods must change together.
        out.writeDouble(d_line.getX1());
        out.writeDouble(d_line.getY1());
        out.writeDouble(d_line.getX2());
        out.writeDouble(d_line.getY2());
    }

    @Override
    protected void deserializeGeom(ObjectInputStream in) throws IOException,
            ClassNotFoundException {

        double x1 = in.readDouble();
        double y1 = in.readDouble();
        double x2 = in.readDouble();
        double y2 = in.readDouble();
        d_line = new Line2D.Double(x1, y1, x2, y2);

        changedEvt();
    }
}
