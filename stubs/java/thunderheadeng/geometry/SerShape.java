/* Stand-in for the vendor's thunderheadeng.geometry library (not available): serializable wrapper of a java.awt Shape. */
package thunderheadeng.geometry;

import java.awt.Shape;
import java.awt.geom.Area;
import java.io.Serializable;

public class SerShape implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean isArea;
    public SerPathIterator path;

    public SerShape(Shape s) {
        isArea = s instanceof Area;
        path = new SerPathIterator(s.getPathIterator(null));
    }

    public Shape getShape() {
        Shape p = path.toPath();
        return isArea ? new Area(p) : p;
    }
}
