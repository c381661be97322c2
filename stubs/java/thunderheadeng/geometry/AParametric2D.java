/* Stand-in for the vendor's thunderheadeng.geometry library (not available): base of 2D curves; line crossings by subdivision. */
package thunderheadeng.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

public abstract class AParametric2D implements IParametric2D {
    private static final long serialVersionUID = 1L;
    private static final int STEPS = 32;

    /** Crossings found on a polyline approximation of the curve. */
    @Override
    public List<double[]> getLineIsects(Point2d orig, Vector2d dir, double eps) {
        List<double[]> out = new ArrayList<>();
        Point2d prev = get(0);
        for (int i = 1; i <= STEPS; ++i) {
            Point2d cur = get((double) i / STEPS);
            double[] st = LineSeg2D.segLine(prev, cur, orig, dir, eps);
            if (st != null) {
                double t = (i - 1 + st[0]) / STEPS;
                if (out.isEmpty() || Math.abs(out.get(out.size() - 1)[0] - t) > eps)
                    out.add(new double[] { t, st[1] });
            }
            prev = cur;
        }
        return out;
    }
}
