/* Stand-in for the vendor's thunderheadeng.units library (not available): an immutable 3D point in a length unit. */
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

public final class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double d_x;
    private final double d_y;
    private final double d_z;
    private final Unit<?> d_unit;

    public UnitPoint3D(double x, double y, double z, Unit<?> unit) {
        if (unit == null) {
            throw new NullPointerException("unit");
        }
        d_x = x;
        d_y = y;
        d_z = z;
        d_unit = unit;
    }

    public UnitPoint3D(Point3d p, Unit<?> unit) {
        this(p.x, p.y, p.z, unit);
    }

    /** The point in the unit of {@code x}. */
    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
        this(x.getValueNoUnit(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
    }

    /** The point {@code p} (in {@code from}) expressed in {@code to}. */
    public static UnitPoint3D convert(Point3d p, Unit<?> from, Unit<?> to) {
        return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to),
                UnitDouble.convert(p.z, from, to), to);
    }

    public Point3d getPoint3dValue(Unit<?> unit) {
        return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
                UnitDouble.convert(d_z, d_unit, unit));
    }

    public Point3d getValue(Unit<?> unit) {
        return getPoint3dValue(unit);
    }

    public Vector3d getVector3dValue(Unit<?> unit) {
        return new Vector3d(getPoint3dValue(unit));
    }

    public Unit<?> getUnit() {
        return d_unit;
    }

    public double x() {
        return d_x;
    }

    public double y() {
        return d_y;
    }

    public double z() {
        return d_z;
    }

    public UnitDouble xu() {
        return new UnitDouble(d_x, d_unit);
    }

    public UnitDouble yu() {
        return new UnitDouble(d_y, d_unit);
    }

    public UnitDouble zu() {
        return new UnitDouble(d_z, d_unit);
    }

    public UnitPoint3D add(UnitPoint3D o) {
        Point3d p = o.getPoint3dValue(d_unit);
        return new UnitPoint3D(d_x + p.x, d_y + p.y, d_z + p.z, d_unit);
    }

    public UnitPoint3D sub(UnitPoint3D o) {
        Point3d p = o.getPoint3dValue(d_unit);
        return new UnitPoint3D(d_x - p.x, d_y - p.y, d_z - p.z, d_unit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof UnitPoint3D p && xu().equals(p.xu()) && yu().equals(p.yu()) && zu().equals(p.zu());
    }

    @Override
    public int hashCode() {
        return (xu().hashCode() * 31 + yu().hashCode()) * 31 + zu().hashCode();
    }

    @Override
    public String toString() {
        String u = d_unit.toString();
        return "(" + d_x + ", " + d_y + ", " + d_z + ")" + (u.isEmpty() ? "" : " " + u);
    }
}
