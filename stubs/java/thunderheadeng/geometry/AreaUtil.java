/* Stand-in for the vendor's thunderheadeng.geometry library (not available): area of java.awt shapes. */
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

public final class AreaUtil {
    private AreaUtil() {}

    /**
     * Enclosed area of the shape (e.g. an Area, whose holes run opposite to their outer loops), after the optional
     * transform, flattening curves to the given flatness (0 = fine default). Results below eps are 0.
     */
    public static double area(Shape s, AffineTransform xform, double flatness, double eps) {
        PathIterator it = s.getPathIterator(xform, flatness > 0 ? flatness : 1e-4);
        double total = 0, sub = 0, sx = 0, sy = 0, lx = 0, ly = 0;
        double[] c = new double[6];
        while (!it.isDone()) {
            switch (it.currentSegment(c)) {
            case PathIterator.SEG_MOVETO:
                total += sub + (lx * sy - sx * ly) / 2;
                sub = 0;
                sx = lx = c[0];
                sy = ly = c[1];
                break;
            case PathIterator.SEG_LINETO:
                sub += (lx * c[1] - c[0] * ly) / 2;
                lx = c[0];
                ly = c[1];
                break;
            case PathIterator.SEG_CLOSE:
                sub += (lx * sy - sx * ly) / 2;
                lx = sx;
                ly = sy;
                break;
            default:
                break;
            }
            it.next();
        }
        total += sub + (lx * sy - sx * ly) / 2;
        total = Math.abs(total);
        return total < eps ? 0 : total;
    }
}
