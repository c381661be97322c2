/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): 2D coordinate frame of a plane (u x v = normal). */
package thunderheadeng.geometry.nmt;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

final class PlaneFrame {
    final Vector3d n, u, v;
    final double w;

    PlaneFrame(Plane3d p) {
        n = new Vector3d(p.x, p.y, p.z);
        double len = n.length();
        n.scale(1 / len);
        w = p.w / len;
        Vector3d axis = Math.abs(n.x) <= Math.abs(n.y) && Math.abs(n.x) <= Math.abs(n.z) ? new Vector3d(1, 0, 0)
                : Math.abs(n.y) <= Math.abs(n.z) ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
        u = new Vector3d();
        u.cross(axis, n);
        u.normalize();
        v = new Vector3d();
        v.cross(n, u);
    }

    double x(Point3d p) {
        return p.x * u.x + p.y * u.y + p.z * u.z;
    }

    double y(Point3d p) {
        return p.x * v.x + p.y * v.y + p.z * v.z;
    }

    double dist(Point3d p) {
        return p.x * n.x + p.y * n.y + p.z * n.z + w;
    }

    Point3d to3d(double x, double y) {
        return new Point3d(x * u.x + y * v.x - w * n.x, x * u.y + y * v.y - w * n.y, x * u.z + y * v.z - w * n.z);
    }

    /** Even-odd test of a point against 2D segments given as {x1, y1, x2, y2}. */
    static boolean inside(List<double[]> segs, double px, double py) {
        boolean in = false;
        for (double[] s : segs) {
            if ((s[1] > py) != (s[3] > py)) {
                double x = s[0] + (py - s[1]) * (s[2] - s[0]) / (s[3] - s[1]);
                if (x > px)
                    in = !in;
            }
        }
        return in;
    }

    /** Distance squared from a point to the nearest of the 2D segments. */
    static double distSq(List<double[]> segs, double px, double py) {
        double best = Double.MAX_VALUE;
        for (double[] s : segs) {
            double dx = s[2] - s[0], dy = s[3] - s[1];
            double l2 = dx * dx + dy * dy;
            double t = l2 > 0 ? ((px - s[0]) * dx + (py - s[1]) * dy) / l2 : 0;
            t = Math.max(0, Math.min(1, t));
            double ex = s[0] + t * dx - px, ey = s[1] + t * dy - py;
            best = Math.min(best, ex * ex + ey * ey);
        }
        return best;
    }

    /** A point strictly inside the even-odd region of the segments (scanline through the widest vertex gap), or null. */
    static double[] interiorPoint(List<double[]> segs) {
        if (segs.isEmpty())
            return null;
        double[] ys = new double[segs.size() * 2];
        int k = 0;
        for (double[] s : segs) {
            ys[k++] = s[1];
            ys[k++] = s[3];
        }
        java.util.Arrays.sort(ys);
        // try the scanlines through the largest gaps first
        java.util.List<double[]> gaps = new java.util.ArrayList<double[]>();
        for (int i = 1; i < ys.length; ++i) {
            if (ys[i] > ys[i - 1])
                gaps.add(new double[] { ys[i] - ys[i - 1], 0.5 * (ys[i] + ys[i - 1]) });
        }
        gaps.sort((a, b) -> Double.compare(b[0], a[0]));
        double[] xs = new double[segs.size()];
        for (int g = 0; g < gaps.size() && g < 8; ++g) {
            double y = gaps.get(g)[1];
            int n = 0;
            for (double[] s : segs) {
                if ((s[1] > y) != (s[3] > y))
                    xs[n++] = s[0] + (y - s[1]) * (s[2] - s[0]) / (s[3] - s[1]);
            }
            java.util.Arrays.sort(xs, 0, n);
            double bestW = 0, bestX = 0;
            for (int i = 0; i + 1 < n; i += 2) {
                if (xs[i + 1] - xs[i] > bestW) {
                    bestW = xs[i + 1] - xs[i];
                    bestX = 0.5 * (xs[i] + xs[i + 1]);
                }
            }
            if (bestW > 0)
                return new double[] { bestX, y };
        }
        return null;
    }
}
