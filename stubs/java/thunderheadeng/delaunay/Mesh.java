/* Stand-in for the vendor's thunderheadeng.delaunay library (not available): a 2D Delaunay mesh under
   construction; only collects its points (merlin never triangulates with it). */
package thunderheadeng.delaunay;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

public class Mesh {
    private final List<Point2d> d_points = new ArrayList<>();

    public void addPoint(double x, double y) {
        d_points.add(new Point2d(x, y));
    }
}
