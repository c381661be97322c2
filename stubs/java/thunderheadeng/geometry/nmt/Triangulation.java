/* Stand-in for the vendor's thunderheadeng.geometry.nmt library (not available): triangulation result of a face. */
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

public class Triangulation {
    public Point3d[] verts;
    /** Three vertex indices per triangle, counter-clockwise about the face normal. */
    public int[] tris;

    public Triangulation(Point3d[] verts, int[] tris) {
        this.verts = verts;
        this.tris = tris;
    }
}
