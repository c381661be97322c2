/* Stand-in for the vendor's PyroSim loader library (not available): options for loading a model. */
package pyroloader;

import java.awt.Component;

public class PyroLoadOptions {
    private String d_appName;
    private String d_installDir;
    private Component d_frame;
    private boolean d_cutHoles;
    private int[] d_supportedGeomTypes = new int[0];

    public PyroLoadOptions() {
    }

    public void setApplicationData(String appName, String installDir, Component frame) {
        d_appName = appName;
        d_installDir = installDir;
        d_frame = frame;
    }

    public String getAppName() {
        return d_appName;
    }

    public String getInstallDir() {
        return d_installDir;
    }

    public Component getFrame() {
        return d_frame;
    }

    /** Subtract holes from obstructions. */
    public void setCutHoles(boolean cut) {
        d_cutHoles = cut;
    }

    public boolean isCutHoles() {
        return d_cutHoles;
    }

    public void setSupportedGeomTypes(int[] types) {
        d_supportedGeomTypes = types != null ? types.clone() : new int[0];
    }

    public int[] getSupportedGeomTypes() {
        return d_supportedGeomTypes.clone();
    }
}
