package merlin.geom;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.theUtil;

public class StrutUtil {

    public static class StrutParam {

        public final double midt, width;

        public StrutParam(double midt, double width) {
            this.midt = midt;
            this.width = width;
        }
    }
    
    /**
     * 
     * @param base The STEP we are meshing
     * @param inter The other STEP we intersect
     * @param t The location on the base STEP to calculate a segment, as a parametric distance
     * @param width The width to either side to draw the seg
     * @param eps Linear tolerance for detecting strut overlap with the curve endpoints
     * @return the strut mid parameter and width on base, or null if the segments don't overlap
     */
    public static StrutUtil.StrutParam calcStrutParam(LineSeg base, LineSeg inter, double t, 
            double width, double eps, boolean clampToBase) {
        // base is the STEP we make struts on
        // inter is the other STEP we take the intersection with
        
        double[] overlap = getOverlap(base, inter);
        if (overlap == null)
            return null;
        double[] ts = Geometry.getEdgeSegment(base, t, width, overlap[0], overlap[1], eps, clampToBase);

        return toStrutParam(base, ts);
    }
    
    private static double[] getOverlap(LineSeg base, LineSeg inter) {
        double t0 = getCorrespondingT(inter, base, inter.p1);
        double t1 = getCorrespondingT(inter, base, inter.p2);
        if (Double.isNaN(t0) || Double.isNaN(t1))
            return null;
        double[] overlap = Util.rectify(new double[] { t0, t1 });
        if (overlap[0] >= 1 || overlap[1] <= 0)
            return null;
        return overlap;
    }
   
    /**
     * Calculate an estimated t (0-1) on curve1 that corresponds to the given point,
     * clamped to the curve parametric bounds.
     * @param curve0 The curve the point is attached to
     * @param curve1 Search for a t on this curve
     * @param point The point to map
     * @return the corresponding t, or NaN if none could be found
     */
    public static double getCorrespondingT(LineSeg curve0, LineSeg curve1, Point3d point) {
        return getCorrespondingT(curve0, curve1, point, true);
    }
    
    public static double getCorrespondingT(LineSeg curve0, LineSeg curve1, Point3d point, 
            boolean clampT) {
        Vector3d tan0 = curve0.getTangent(0, ICurve.Orient.POSITIVE, false);
        Vector3d tan1 = curve1.getTangent(0, ICurve.Orient.POSITIVE, false);
        Point3d curve1start = curve1.p1;
        //Flip the direction only, not the other param
        if (tan0.dot(tan1) < 0) {
            curve1start = curve1.p2;
            tan1.negate();
        }
        
        Vector3d cross = Util3D.cross(tan1, tan0);

        if (theUtil.eq0(cross.dot(cross), 1.0e-12)) {
            tan0.normalize();
            //curves are parallel
            double t = Inter3D.nearestTOnLine(curve1.p1, 
                    curve1.getTangent(0, ICurve.Orient.POSITIVE, false), point);

            return clampT ? Util.clampT(t, 0, 1) : t; 
        }

        double angle = Util3D.angle(tan0, tan1, cross);

        // rotate the point about the lines' crossing so that curve0 maps onto curve1
        cross.normalize();
        Point3d plPt = new Plane3d(cross, curve1.p1).projectOntoPlane(curve0.p1);

        double[] outParams = new double[2]; 
        if (!Inter3D.copLineLine(plPt, tan0, 
                curve1start, tan1, outParams, 1e-6)) {
            return Double.NaN;
        }

        Point3d rotAbout = Util3D.linePoint(plPt, tan0, outParams[0]);
        Matrix4d planeRot = Util.translateMat(rotAbout.x, rotAbout.y, rotAbout.z);
        planeRot.mul(Util.rotMat(cross.x, cross.y, cross.z, angle));
        planeRot.mul(Util.translateMat(-rotAbout.x, -rotAbout.y, -rotAbout.z));

        Point3d p1n = new Point3d(point);
        planeRot.transform(p1n);

        double t = Util3D.tOnLineSeg(curve1.p1, curve1.p2, p1n);
        return clampT ? Util.clampT(t, 0, 1) : t; 
    }
    
    public static Point3d[] calcStrutBoundary(LineSeg base, LineSeg inter, double t, 
            double radius) {
        // Build matching edge points on base and inter around t, using the shorter of the two widths
        
        Point3d bPt = base.evaluate(t);
        
        double iT = getCorrespondingT(base, inter, bPt);

        double[] bTs = getEdgeTs(base, t, radius);
        double bLen = Math.abs(bTs[0]-bTs[1]) * base.length();
        
        double[] iTs = getEdgeTs(inter, iT, radius);
        double iLen = Math.abs(iTs[0]-iTs[1]) * inter.length();
        
        double minLen = Math.min(bLen, iLen);
        
        double[] bTsFinal = getEdgeTs(base, t, minLen);
        Point3d bP1 = base.evaluate(bTsFinal[0]), 
                bP2 = base.evaluate(bTsFinal[1]);
        
        double[] iTsFinal = getEdgeTs(inter, iT, minLen);
        Point3d iP1 = inter.evaluate(iTsFinal[0]), 
                iP2 = inter.evaluate(iTsFinal[1]);

        //Get bP* to match iP* as exact as possible
        // If vectors in different directions, swap iP1 and iP2
        
        Vector3d baseTan = base.getTangent(0, ICurve.Orient.POSITIVE, false);
        Vector3d interTan = inter.getTangent(0, ICurve.Orient.POSITIVE, false);
        if (baseTan.dot(interTan) < 0) {
            //Intersection STEP runs the other way
            Point3d tmp = iP1;
            iP1 = iP2;
            iP2 = tmp;
        }
        
        final double tol1 = 1.0e-6;
        boolean bExact = iP1.epsilonEquals(bP1, tol1), 
                eExact = iP2.epsilonEquals(bP2, tol1);
        
        if (bExact && eExact) //All points equal
            return new Point3d[] { bP1, bP2 };

        Point2d bP1_2d = new Point2d(bP1.x, bP1.y);
        Point2d iP1_2d = new Point2d(iP1.x, iP1.y);
        
        Point2d bP2_2d = new Point2d(bP2.x, bP2.y);
        Point2d iP2_2d = new Point2d(iP2.x, iP2.y);

        final double tol2 = 0.001;
        if (bP1_2d.distance(iP1_2d) > tol2 && bP2_2d.distance(iP2_2d) > tol2) {
            double[] isect = isectLinesegLineseg(bP1_2d, bP2_2d, iP1_2d, iP2_2d, 1.0e-6);

            if (isect != null) { //The edges may cross
                if ((theUtil.gt0(isect[0], 1.0e-6) && theUtil.lt(isect[0], 1, 1.0e-6)) 
                        || (theUtil.gt0(isect[1], 1.0e-6) && theUtil.lt(isect[1], 1, 1.0e-6))) {
                    final Point3d midp1 = Util3D.linesegPoint(bP1, bP2, isect[0]), 
                            midp2 = Util3D.linesegPoint(iP1, iP2, isect[1]);
                    Point3d[] a = new Point3d[] { midp1, bP1, iP1, midp2 };
                    Point3d[] b = new Point3d[] { bP2, midp1, midp2, iP2 };

                    Vector3d aNorm = Util3D.simplePolygonNormal(Arrays.asList(a)), 
                            bNorm = Util3D.simplePolygonNormal(Arrays.asList(b));
                    boolean aOk = aNorm == null || aNorm.z > 0,
                            bOk = bNorm == null || bNorm.z > 0;
                    if (aOk && bOk) {
                        return a[0].distanceSquared(a[1]) > b[0].distanceSquared(b[1]) ? a : b;
                    } else if (aOk) {
                        return a;
                    } else if (bOk) {
                        return b;
                    } else {
                        return null;
                    }
                }
            } 
        }
        
        return new Point3d[] { bP2, bP1, iP1, iP2 };
    }
    
    private static double[] isectLinesegLineseg(Point2d bP0, Point2d bP1, Point2d iP0, Point2d iP1, double eps) {
        double[] params = thunderheadeng.geometry.Inter2D.isectLineLine(bP0, Util2D.vector(bP0, bP1), 
                iP0, Util2D.vector(iP0, iP1), 1.0e-12);
        if (params == null)
            return null;
        if (!Util.clampTIfValid(params, 0, 1, eps))
            return null;
        return params;
    }
    
    private static double[] getEdgeTs(LineSeg seg, double t, double radius) {
        //Assume the interacting edge is exactly perpendicular..
        final double endDiff = radius *.5 / seg.length(); //How many ts correspond to the rad of the interacting STEP
        //What are the endpoint ts?
        double bT1 = t - endDiff;
        double bT2 = t + endDiff;
        
        bT1 = Util.clampT(bT1, 0, 1);
        bT2 = Util.clampT(bT2, 0, 1);
        return new double[] { bT1, bT2 };
    }
    
    public static StrutParam toStrutParam(LineSeg base, double[] ts) {
        if (ts == null)
            return null;
        double midt = (ts[0] + ts[1]) * 0.5;
        double width = base.length() * Math.abs(ts[1] - ts[0]);
        return new StrutParam(midt, width);
    }
}
