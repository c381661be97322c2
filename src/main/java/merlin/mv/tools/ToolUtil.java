/*
 * Turns a screen-space rectangle into a world-space Box3d frustum by unprojecting its four corners
 * through the view, first at screen depth 0 and again at depth 1. Both public overloads reduce
 * their input to a center with a half-width and a half-height. The private method then expands
 * that into eight points in a fixed order.
 */
package merlin.mv.tools;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Box3d;
import thunderheadeng.scene3d.nativebuffered.View;

public class ToolUtil {
    public static Box3d getCamFrustum(View view, Point2d center, double redSize) {
        // The one size is used as both half-width and half-height, so the result covers a square
        // around the center.
        return getCamFrustum(view, center, redSize, redSize);
    }

    public static Box3d getCamFrustum(View view, Point2d corner0, Point2d corner1) {
        // The halves are signed. Corners (10,20) and (30,60) give halves 10 and 20 and center
        // (20,40). Swapped corners give -10 and -20 but the same center.
        double widthHalf = (corner1.x - corner0.x) * 0.5;
        double heightHalf = (corner1.y - corner0.y) * 0.5;
        Point2d center = new Point2d(corner0.x + widthHalf, corner0.y + heightHalf);

        return getCamFrustum(view, center, widthHalf, heightHalf);
    }

    private static Box3d getCamFrustum(
            View view,
            Point2d center,
            double widthHalf,
            double heightHalf) {
        // Corners 0 to 3 run around the rectangle at depth 0, in the order (-,-), (+,-), (+,+),
        // (-,+).
        Point3d corner0 =
                new Point3d(center.x - widthHalf, center.y - heightHalf, 0);
        Point3d corner1 =
                new Point3d(center.x + widthHalf, center.y - heightHalf, 0);
        Point3d corner2 =
                new Point3d(center.x + widthHalf, center.y + heightHalf, 0);
        Point3d corner3 =
                new Point3d(center.x - widthHalf, center.y + heightHalf, 0);

        // Corners 4 to 7 repeat corners 0 to 3 at depth 1, so corner i and corner i+4 share a
        // screen position.
        Point3d corner4 = new Point3d(corner0.x, corner0.y, 1);
        Point3d corner5 = new Point3d(corner1.x, corner1.y, 1);
        Point3d corner6 = new Point3d(corner2.x, corner2.y, 1);
        Point3d corner7 = new Point3d(corner3.x, corner3.y, 1);

        Point3d corner0Ws = view.screenToWorld(corner0);
        Point3d corner1Ws = view.screenToWorld(corner1);
        Point3d corner2Ws = view.screenToWorld(corner2);
        Point3d corner3Ws = view.screenToWorld(corner3);
        Point3d corner4Ws = view.screenToWorld(corner4);
        Point3d corner5Ws = view.screenToWorld(corner5);
        Point3d corner6Ws = view.screenToWorld(corner6);
        Point3d corner7Ws = view.screenToWorld(corner7);

        // Box3d receives the depth-0 quad followed by the depth-1 quad, with both quads in
        // matching corner order.
        return new Box3d(corner0Ws, corner1Ws, corner2Ws, corner3Ws, corner4Ws,
                corner5Ws, corner6Ws, corner7Ws);
    }
}
