/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): accepts objects of the given classes and primitives of the given types (all when none given). */
package thunderheadeng.scene3d.picking;

import java.util.Arrays;
import java.util.EnumSet;

public class DefaultFilter implements IIsectFilter {
    private final Class[] d_classes;
    private final EnumSet<GeomType> d_types;

    public DefaultFilter() {
        this(new Class[0], new GeomType[0]);
    }

    public DefaultFilter(Class cls) {
        this(new Class[] {cls}, new GeomType[0]);
    }

    public DefaultFilter(GeomType... types) {
        this(new Class[0], types);
    }

    public DefaultFilter(Class cls, GeomType... types) {
        this(new Class[] {cls}, types);
    }

    public DefaultFilter(Class[] classes) {
        this(classes, new GeomType[0]);
    }

    public DefaultFilter(Class[] classes, GeomType[] types) {
        d_classes = classes != null ? classes.clone() : new Class[0];
        d_types = types == null || types.length == 0 ? EnumSet.allOf(GeomType.class) : EnumSet.copyOf(Arrays.asList(types));
    }

    @Override
    public boolean acceptPickObjType(Class objType) {
        if (d_classes.length == 0)
            return true;
        for (Class c : d_classes) {
            if (c.isAssignableFrom(objType))
                return true;
        }
        return false;
    }

    @Override
    public boolean acceptPickObject(Object obj) {
        return obj != null && acceptPickObjType(obj.getClass());
    }

    @Override
    public boolean acceptGeomType(Object obj, GeomType type) {
        return acceptGeomType(type);
    }

    public boolean acceptGeomType(GeomType type) {
        return d_types.contains(type);
    }
}
