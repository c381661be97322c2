/*
 * Clips a line, given as a point and direction, against an outline made of parametric curves. It
 * returns the stretches of line parameter that lie between paired crossings. Hits from every curve
 * are gathered, sorted with tolerance epsL, then taken two at a time.
 */
package merlin.geom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Vector2d;

import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.theUtil;

public class Inter2D {
    
    public static List<double[]> trimLineToPoly(List<? extends IParametric2D> curves, 
            Point2d point, Vector2d dir, double epsL) {
        List<Double> ts = new ArrayList<>();
        for (IParametric2D curve : curves) {
            List<double[]> isects = (List<double[]>) (List) curve.getLineIsects(point, dir, epsL);
            for (double[] isect : isects) {
                // Each hit holds the curve parameter at index 0 and the line parameter at index 1.
                // A hit at a curve end (0 or 1) is kept only if the curve's tangent there,
                // reversed at the end, lies strictly on the positive cross side of dir.
                boolean t0 = theUtil.eq0(isect[0], epsL);
                boolean t1 = theUtil.eq(isect[0], 1, epsL);
                if (!t0 && !t1) {
                    ts.add(isect[1]);
                    continue;
                }                
                Vector2d tang = curve.getTangent(isect[0]);
                if (t1)
                    tang.negate();
                if (theUtil.gt0(Util2D.cross(dir, tang), epsL))
                    ts.add(isect[1]);
            }
        }

        if (ts.isEmpty())
            return Collections.EMPTY_LIST;
        if (ts.size() == 1) {
            System.err.println("Encountered 1 intersection during line to poly trim.");
            return Collections.EMPTY_LIST; 
        }   
        Collections.sort(ts, (a, b)-> theUtil.compare(a, b, epsL));
        // Example: line parameters 0.2, 0.5, 0.7, 0.9 give spans [0.2, 0.5] and [0.7, 0.9]. An odd
        // count falls back to one span from first to last.
        if (ts.size() % 2 != 0) {
            System.err.println("Encounterd odd number of intersections during line to poly trim");
            return Arrays.asList(new double[] { ts.get(0), ts.get(ts.size()-1) });
        }   
        List<double[]> result = new ArrayList<>();
        double[] tsArr = theUtil.toDoubleArray(ts);
        for (int i = 0; i < tsArr.length - 1; i += 2)
            result.add(new double[] { tsArr[i], tsArr[i+1] });
        ((ArrayList)result).trimToSize();
        return result;
    }
    
}
