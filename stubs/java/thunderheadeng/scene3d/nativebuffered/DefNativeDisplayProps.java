/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): default display options: tessellation tolerances (materials need no registration without the native side). */
package thunderheadeng.scene3d.nativebuffered;

import thunderheadeng.scene3d.geom.IMaterial;

public class DefNativeDisplayProps implements INativeDisplayProps {
    private double d_curveError = 0.01;
    private double d_faceError = 0.01;

    public DefNativeDisplayProps() {
    }

    public void setCurveError(double e) { d_curveError = e; }
    public void setFaceError(double e) { d_faceError = e; }

    @Override public double getCurveError() { return d_curveError; }
    @Override public double getFaceError() { return d_faceError; }

    @Override public void registerMat(IMaterial mat) { }
    @Override public void removeMat(IMaterial mat) { }
    @Override public void updateMat(IMaterial mat) { }
}
