/*
 * Base for planar geometry backed by a Java2D Shape. Subclasses supply the shape and their own
 * stream format for it. This class hooks that format into Java serialization and converts the
 * shape into library geometry.
 */
package merlin.legacy.v0013.data.geom;

import java.awt.Shape;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ShapeGeom;

public abstract class PlanarGeom<ShapeT extends Shape> extends AGeom {

    static final long serialVersionUID = 1L;

    /*
     * ==========================================================================
     * Abstract methods
     * ==========================================================================
     */
    public abstract ShapeT getShape();

    protected abstract void serializeGeom(ObjectOutputStream out)
            throws IOException;

    protected abstract void deserializeGeom(ObjectInputStream in)
            throws IOException, ClassNotFoundException;

    /*
     * ==========================================================================
     * Serializable implementation
     * ==========================================================================
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default fields go first and the subclass shape data follows, so readObject must read in
        // the same order.
        out.defaultWriteObject();
        serializeGeom(out);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        deserializeGeom(in);
    }

    @Override
    protected IGeom convertGeom() {
        // With no shape, this returns the empty geometry instead of wrapping null; otherwise the
        // shape is wrapped with the identity transform.
        if (getShape() == null) {
            return EmptyGeom.INSTANCE;
        }
        return new ShapeGeom(getShape(), GeomConstants.IDENTITY4d);
    }
}
