/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): small helpers over models. */
package thunderheadeng.geometry.nmt;

import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class NmtUtil {
    private static final Predicate<Model.FaceClassify> s_onFace = c -> c == Model.FaceClassify.INSIDE
            || c == Model.FaceClassify.ON_EDGE;

    /** Accepts points inside a face or on its boundary. */
    public static Predicate<Model.FaceClassify> acceptPointsOnFace() {
        return s_onFace;
    }

    /** Set equality of two group lists. */
    public static boolean equal(int[] a, int[] b) {
        for (int x : a) {
            if (!has(b, x))
                return false;
        }
        for (int x : b) {
            if (!has(a, x))
                return false;
        }
        return true;
    }

    private static boolean has(int[] a, int x) {
        for (int y : a) {
            if (y == x)
                return true;
        }
        return false;
    }

    /** Whether the face (of the merged model) lies inside the closed solid: points just off both its sides are inside. */
    public static boolean faceInSolid(Model solid, Model merged, Face f) {
        Point3d p = merged.findPointInFace(f);
        if (p == null)
            return false;
        Vector3d n = f.plane.getNormal();
        n.normalize();
        double d = 1e-4;
        Point3d a = new Point3d(p.x + d * n.x, p.y + d * n.y, p.z + d * n.z);
        Point3d b = new Point3d(p.x - d * n.x, p.y - d * n.y, p.z - d * n.z);
        return solid.contains(a) && solid.contains(b);
    }
}
