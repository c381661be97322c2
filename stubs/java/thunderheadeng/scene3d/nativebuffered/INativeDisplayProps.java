/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): display options of the native geometry displays. */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

public interface INativeDisplayProps extends IDisplayProps {
    double getCurveError();

    double getFaceError();

    void registerMat(IMaterial mat);

    void removeMat(IMaterial mat);

    void updateMat(IMaterial mat);
}
