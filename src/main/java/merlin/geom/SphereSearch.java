/*
 * Holds a sphere's center and radius and derives the axis-aligned cube that bounds it.
 */
package merlin.geom;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;

/**
 * Search cuboids for points within a sphere.
 */
public class SphereSearch {

    private final Point3d d_location;
    private final double d_radius;
    
    public SphereSearch(Point3d location, double radius) {
        d_location = location;
        d_radius = radius;
    }
    
    public AABox getBounds() {
        // Example: center (1,2,3) and radius 0.5 give min (0.5,1.5,2.5) and max (1.5,2.5,3.5). A
        // negative radius would put min above max.
        Vector3d offset = new Vector3d(d_radius, d_radius, d_radius);
        Point3d min = Util3D.sub(d_location, offset);
        Point3d max = Util3D.add(d_location, offset);
        return new AABox(min, max);
    }
    
    public Point3d getLoc() {
        return d_location;
    }
    
    public double getRadius() {
        return d_radius;
    }
}
