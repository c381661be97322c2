/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): bounds of what scenes display (union of the sources' bounds). */
package thunderheadeng.scene3d.nativebuffered;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

public class BoundsCalculator {
    private final AABox d_bounds = new AABox();

    public BoundsCalculator() {
    }

    public void add(ModelScene scene) {
        for (IDisplayable d : scene.getObjects()) {
            if (d instanceof GeomDisplay) {
                GeomDisplay gd = (GeomDisplay) d;
                IDisplayableGeomSrc src = gd.getSource();
                if (!gd.isVisible() || src == null)
                    continue;
                AABox b = src.getBounds();
                if (b != null && b.isValid() && !b.isInfinite())
                    d_bounds.add(b);
            } else if (d instanceof GenericActor && ((GenericActor) d).isVisible()) {
                for (GenericActor.Line l : ((GenericActor) d).getLines()) {
                    d_bounds.add(l.p1);
                    d_bounds.add(l.p2);
                }
                for (GenericActor.Vert v : ((GenericActor) d).getPoints())
                    d_bounds.add(v.p);
            } else if (d instanceof StringRenderer && ((StringRenderer) d).isVisible()) {
                Point3d p = ((StringRenderer) d).getLocation();
                d_bounds.add(p);
            }
        }
    }

    public AABox getBounds() {
        return new AABox(d_bounds);
    }
}
