/* Stand-in for the vendor's thunderheadeng.geometry library (not available): axis-aligned 3D bounding box. */
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis-aligned box; a new box with no arguments is empty (invalid) until points or boxes are added.
 * As a search test it selects the boxes that touch it.
 */
public class AABox implements Serializable, Cloneable, ITest<AABox> {
    private static final long serialVersionUID = 1L;

    private double d_minX, d_minY, d_minZ, d_maxX, d_maxY, d_maxZ;

    public AABox() {
        reset();
    }

    public AABox(Point3d p) {
        set(p, p);
    }

    public AABox(Point3d min, Point3d max) {
        set(min, max);
    }

    public AABox(AABox b) {
        set(b.d_minX, b.d_minY, b.d_minZ, b.d_maxX, b.d_maxY, b.d_maxZ);
    }

    public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        set(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public void reset() {
        d_minX = d_minY = d_minZ = Double.POSITIVE_INFINITY;
        d_maxX = d_maxY = d_maxZ = Double.NEGATIVE_INFINITY;
    }

    public void set(Point3d min, Point3d max) {
        set(min.x, min.y, min.z, max.x, max.y, max.z);
    }

    public void set(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        d_minX = minX;
        d_minY = minY;
        d_minZ = minZ;
        d_maxX = maxX;
        d_maxY = maxY;
        d_maxZ = maxZ;
    }

    public void add(double x, double y, double z) {
        if (x < d_minX) d_minX = x;
        if (y < d_minY) d_minY = y;
        if (z < d_minZ) d_minZ = z;
        if (x > d_maxX) d_maxX = x;
        if (y > d_maxY) d_maxY = y;
        if (z > d_maxZ) d_maxZ = z;
    }

    public void add(Point3d p) {
        add(p.x, p.y, p.z);
    }

    public void add(Point3d p1, Point3d p2) {
        add(p1);
        add(p2);
    }

    public void add(AABox b) {
        if (b == null || !b.isValid())
            return;
        add(b.d_minX, b.d_minY, b.d_minZ);
        add(b.d_maxX, b.d_maxY, b.d_maxZ);
    }

    public Point3d getMin() {
        return new Point3d(d_minX, d_minY, d_minZ);
    }

    public Point3d getMax() {
        return new Point3d(d_maxX, d_maxY, d_maxZ);
    }

    public Point3d getCenter() {
        return new Point3d((d_minX + d_maxX) / 2, (d_minY + d_maxY) / 2, (d_minZ + d_maxZ) / 2);
    }

    public double getMinX() { return d_minX; }
    public double getMinY() { return d_minY; }
    public double getMinZ() { return d_minZ; }
    public double getMaxX() { return d_maxX; }
    public double getMaxY() { return d_maxY; }
    public double getMaxZ() { return d_maxZ; }

    public double getWidth() { return d_maxX - d_minX; }
    public double getDepth() { return d_maxY - d_minY; }
    public double getHeight() { return d_maxZ - d_minZ; }

    /** The 8 corners; bit 0 of the index selects max x, bit 1 max y, bit 2 max z. */
    public Point3d[] getVerts() {
        Point3d[] v = new Point3d[8];
        for (int i = 0; i < 8; ++i)
            v[i] = new Point3d((i & 1) == 0 ? d_minX : d_maxX, (i & 2) == 0 ? d_minY : d_maxY, (i & 4) == 0 ? d_minZ : d_maxZ);
        return v;
    }

    /** The 6 faces (minX, maxX, minY, maxY, minZ, maxZ), each counter-clockwise seen from outside. */
    public Point3d[][] getFaces() {
        Point3d[] v = getVerts();
        return new Point3d[][] {
            { v[0], v[4], v[6], v[2] },
            { v[1], v[3], v[7], v[5] },
            { v[0], v[1], v[5], v[4] },
            { v[2], v[6], v[7], v[3] },
            { v[0], v[2], v[3], v[1] },
            { v[4], v[5], v[7], v[6] } };
    }

    public boolean isValid() {
        return d_minX <= d_maxX && d_minY <= d_maxY && d_minZ <= d_maxZ;
    }

    public boolean isInfinite() {
        return isValid() && (Double.isInfinite(d_minX) || Double.isInfinite(d_minY) || Double.isInfinite(d_minZ)
                || Double.isInfinite(d_maxX) || Double.isInfinite(d_maxY) || Double.isInfinite(d_maxZ));
    }

    public boolean contains(Point3d p, double eps) {
        return p.x >= d_minX - eps && p.x <= d_maxX + eps && p.y >= d_minY - eps && p.y <= d_maxY + eps
                && p.z >= d_minZ - eps && p.z <= d_maxZ + eps;
    }

    public boolean intersects(AABox b, double eps) {
        if (!isValid() || !b.isValid())
            return false;
        return b.d_minX <= d_maxX + eps && b.d_maxX >= d_minX - eps && b.d_minY <= d_maxY + eps
                && b.d_maxY >= d_minY - eps && b.d_minZ <= d_maxZ + eps && b.d_maxZ >= d_minZ - eps;
    }

    /** How the given box lies relative to this one: INSIDE when it is entirely within this box. */
    public Containment test(AABox b, double eps) {
        if (!intersects(b, eps))
            return Containment.OUTSIDE;
        if (b.d_minX >= d_minX - eps && b.d_maxX <= d_maxX + eps && b.d_minY >= d_minY - eps
                && b.d_maxY <= d_maxY + eps && b.d_minZ >= d_minZ - eps && b.d_maxZ <= d_maxZ + eps)
            return Containment.INSIDE;
        return Containment.INTERSECTS;
    }

    /** As a search test: how the given box lies relative to this one (no tolerance). */
    @Override
    public Containment test(AABox b) {
        return test(b, 0);
    }

    /** A new box scaled by the factor about this box's centre. */
    public AABox scale(double factor) {
        if (!isValid())
            return new AABox(this);
        Point3d c = getCenter();
        double hx = getWidth() / 2 * factor, hy = getDepth() / 2 * factor, hz = getHeight() / 2 * factor;
        return new AABox(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz);
    }

    /** Volume, with each extent at least eps so flat boxes still compare. */
    public double volume(double eps) {
        if (!isValid())
            return 0;
        return Math.max(getWidth(), eps) * Math.max(getDepth(), eps) * Math.max(getHeight(), eps);
    }

    @Override
    public AABox clone() {
        return new AABox(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AABox))
            return false;
        AABox b = (AABox) o;
        return d_minX == b.d_minX && d_minY == b.d_minY && d_minZ == b.d_minZ && d_maxX == b.d_maxX
                && d_maxY == b.d_maxY && d_maxZ == b.d_maxZ;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(d_minX) + 31 * Double.doubleToLongBits(d_minY) + 961 * Double.doubleToLongBits(d_minZ)
                + 29791 * Double.doubleToLongBits(d_maxX) + 923521 * Double.doubleToLongBits(d_maxY)
                + 28629151 * Double.doubleToLongBits(d_maxZ);
        return (int) (h ^ (h >>> 32));
    }

    @Override
    public String toString() {
        return "AABox[" + getMin() + " - " + getMax() + "]";
    }
}
