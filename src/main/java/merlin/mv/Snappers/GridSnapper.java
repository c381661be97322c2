/*
 * Acts as an invisible snapping source for a regular grid: it reports no bounds, display geometry
 * or box picks, and answers only point picks. pickPoints turns the pick direction into an axis
 * index and intersects the pick ray with the X, Y or Z plane given by the matching Inter3D call.
 * It then snaps the hit's two in-plane coordinates to multiples of the spacing. Vertex picks snap
 * both coordinates, and edge picks snap only the one nearer a grid line. The setters for spacing,
 * visibility and origin-only mode each store their value and then notify observers through
 * changed().
 */
package merlin.mv.Snappers;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theObservable;

public class GridSnapper extends theObservable implements IMerlinGeomSrc {
    private UnitDouble d_spacing;
    private boolean d_visible         = true;
    /**
     * When true, every snap coordinate becomes 0.0 instead of the nearest grid multiple, so only
     * the origin and the axis lines attract.
     */
    private boolean d_originOnly      = false;

    public GridSnapper(UnitDouble spacing) {
        d_spacing         = spacing;
    }
    
    public void setOriginOnly(boolean originOnly) {
        d_originOnly = originOnly;
        changed();
    }
    
    /**
     * Returns null instead of throwing when the superclass refuses to clone.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException cnse) {
            return null;
        }
    }
    
    /**
     * Sets the changed flag before trying to fire, so the notification has a pending change to
     * report.
     */
    private void changed() {
        super.setChanged();
        super.tryFireNotification();
    }
    
    public void setVisible(boolean visible) {
        d_visible = visible;
        changed();
    }
    
    public boolean isVisible() {
        return d_visible;
    }
    
    public void setSpacing(UnitDouble spacing) {
        d_spacing = spacing;
        changed();
    }
    
    public UnitDouble getSpacing() {
        return d_spacing;
    }

    public AABox getBounds() {
        return null;
    }

    public DisplayGeom getDisplayGeom(IDisplayProps props) {
        return DisplayGeom.EMPTY;
    }

    public IGeom getGeom() {
        return EmptyGeom.INSTANCE;
    }

    public void setGeom(IGeom geom) {
    }

    /**
     * Box picks add nothing; the grid contributes hits only through pickPoints.
     */
    public void pickBox(IBoxCollector collector, IIsectFilter filter,
                        ConvexHull ch) {
    }

    public void pickPoints(IIsectCollector collector, IIsectFilter filter,
                           Point3d p0, Point3d p1, Vector3d dir,
                           ITest<AABox> boxTest) {
        // The object and at least one of the edge or vertex types must pass the filter, otherwise
        // nothing is collected.
        if (!filter.acceptPickObject(this)) {
            return;
        }
        
        boolean acceptEdge   = filter.acceptGeomType(this, GeomType.EDGE);
        boolean acceptVertex = filter.acceptGeomType(this, GeomType.VERTEX);
        if (!acceptEdge && !acceptVertex) {
            return;
        }
        
        // Util3D gives an axis index 0, 1 or 2 from dir, and getClosestPoints maps it to the X, Y
        // or Z plane.
        int closestAxis = Util3D.getClosestAxis(dir);
        
        if (acceptEdge) {
            getClosestPoints(collector, GeomType.EDGE, closestAxis, p0, p1, dir);
        }
        if (acceptVertex) {
            getClosestPoints(collector, GeomType.VERTEX, closestAxis, p0, p1, dir);
        }
    }

    private void getClosestPoints(IIsectCollector collector, GeomType type,
                                  int closestAxis, Point3d p0, Point3d p1,
                                  Vector3d dir) {
        // Each edge or vertex pass adds one entry. The hit is null when the plane intersection
        // fails, and it is handed to the collector as is.
        switch (closestAxis) {
            case 0: {
                Point3d xHit = getXPlaneSnapPoint(type, p0, p1, dir);
                collector.addInfinite(this, xHit, type, null);
                break;
            }
            case 1: {
                Point3d yHit = getYPlaneSnapPoint(type, p0, p1, dir);
                collector.addInfinite(this, yHit, type, null);
                break;
            }
            case 2: {
                Point3d zHit = getZPlaneSnapPoint(type, p0, p1, dir);
                collector.addInfinite(this, zHit, type, null);
                break;
            }
            default: {
                assert false;
                break;
            }
        }
    }
    
    /**
     * Keeps the hit's x and snaps y and z, so the result stays on the plane that was hit.
     */
    public Point3d getXPlaneSnapPoint(GeomType type, Point3d p0, Point3d p1,
                                      Vector3d dir) {
        Point3d yzPlaneHit = new Point3d();
        if (!Inter3D.lineXPlaneIntersection(yzPlaneHit, p0, dir, 0.0d, 0.0d)) {
            return null;
        }
        Point2d snapYZ = getPlaneSnapPoint(type, yzPlaneHit.y, yzPlaneHit.z);
        return snapYZ == null ? null
                              : new Point3d(yzPlaneHit.x, snapYZ.x, snapYZ.y);
    }
    
    public Point3d getYPlaneSnapPoint(GeomType type, Point3d p0, Point3d p1,
                                      Vector3d dir) {
        Point3d xzPlaneHit = new Point3d();
        if (!Inter3D.lineYPlaneIntersection(xzPlaneHit, p0, dir, 0.0d, 0.0d)) {
            return null;
        }
        Point2d snapXZ = getPlaneSnapPoint(type, xzPlaneHit.x, xzPlaneHit.z);
        return snapXZ == null ? null
                              : new Point3d(snapXZ.x, xzPlaneHit.y, snapXZ.y);
    }
    
    public Point3d getZPlaneSnapPoint(GeomType type, Point3d p0, Point3d p1,
                                      Vector3d dir) {
        Point3d xyPlaneHit = new Point3d();
        if (!Inter3D.lineZPlaneIntersection(xyPlaneHit, p0, dir, 0.0d, 0.0d)) {
            return null;
        }
        Point2d snapXY = getPlaneSnapPoint(type, xyPlaneHit.x, xyPlaneHit.y);
        return snapXY == null ? null
                              : new Point3d(snapXY.x, snapXY.y, xyPlaneHit.z);
    }
    
    /**
     * Rounds each coordinate to the nearest multiple of the spacing in the geometry length unit.
     * For spacing 1.0, u = 2.3 and v = 4.9 give uSnap 2.0 and vSnap 5.0, so a vertex pick returns
     * (2.0, 5.0).
     */
    private Point2d getPlaneSnapPoint(GeomType type, double u, double v) {
        double spc = getSpacing().getValue(Geometry.LENGTH_UNIT);
        double uSnap = d_originOnly ? 0.0 : Math.round(u / spc) * spc;
        double vSnap = d_originOnly ? 0.0 : Math.round(v / spc) * spc;
        
        if (type == GeomType.VERTEX) {
            return new Point2d(uSnap, vSnap);
        }
        
        // Otherwise, we just snap one of the coordinates, since we're snapping
        // to an edge.
        double du = u - uSnap; double dv = v - vSnap;
        // Snaps only the coordinate whose grid line is nearer. In the example du² = 0.09 and dv² =
        // 0.01, so the edge result is (2.3, 5.0) on the line v = 5. On a tie, u is the coordinate
        // that snaps.
        if (du * du <= dv * dv) {
            return new Point2d(uSnap, v);
        } else {
            return new Point2d(u, vSnap);
        }
    }
}
