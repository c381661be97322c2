/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): the drawing options of a scene; observers are told of each change. */
package thunderheadeng.scene3d.nativebuffered;

import java.util.Observable;

public class SceneRenderOptions extends Observable implements Cloneable {
    private boolean d_autoClip = true;
    private boolean d_lighting = true;
    private boolean d_depthTest = true;
    private boolean d_wireframe;
    private boolean d_showMaterials = true;
    private boolean d_showTextures = true;
    private boolean d_outlines = true;
    private boolean d_selectedFaceOutlines = true;
    private boolean d_smoothLighting;
    private float[] d_polygonOffset = {0f, 0f};
    private int d_paused;
    private boolean d_changedWhilePaused;

    public SceneRenderOptions() {
    }

    @Override
    public Object clone() {
        SceneRenderOptions c = new SceneRenderOptions();
        c.d_autoClip = d_autoClip;
        c.d_lighting = d_lighting;
        c.d_depthTest = d_depthTest;
        c.d_wireframe = d_wireframe;
        c.d_showMaterials = d_showMaterials;
        c.d_showTextures = d_showTextures;
        c.d_outlines = d_outlines;
        c.d_selectedFaceOutlines = d_selectedFaceOutlines;
        c.d_smoothLighting = d_smoothLighting;
        c.d_polygonOffset = d_polygonOffset.clone();
        return c;
    }

    public void pauseUpdates() {
        ++d_paused;
    }

    public void resumeUpdates() {
        if (d_paused > 0 && --d_paused == 0 && d_changedWhilePaused) {
            d_changedWhilePaused = false;
            fire();
        }
    }

    protected void fire() {
        if (d_paused > 0) {
            d_changedWhilePaused = true;
            return;
        }
        setChanged();
        notifyObservers();
    }

    public void setAutoClip(boolean v) { d_autoClip = v; fire(); }
    public boolean getAutoClip() { return d_autoClip; }

    public void setLightingEnabled(boolean v) { d_lighting = v; fire(); }
    public boolean isLightingEnabled() { return d_lighting; }

    public void setDepthTestEnabled(boolean v) { d_depthTest = v; fire(); }
    public boolean isDepthTestEnabled() { return d_depthTest; }

    public void setDrawWireframe(boolean v) { d_wireframe = v; fire(); }
    public boolean drawWireframe() { return d_wireframe; }

    public void setShowMaterials(boolean v) { d_showMaterials = v; fire(); }
    public boolean showMaterials() { return d_showMaterials; }

    public void setShowTextures(boolean v) { d_showTextures = v; fire(); }
    public boolean showTextures() { return d_showTextures; }

    public void setDrawOutlines(boolean v) { d_outlines = v; fire(); }
    public boolean drawOutlines() { return d_outlines; }

    public void setDrawSelectedFaceOutlines(boolean v) { d_selectedFaceOutlines = v; fire(); }
    public boolean drawSelectedFaceOutlines() { return d_selectedFaceOutlines; }

    public void setSmoothLightingEnabled(boolean v) { d_smoothLighting = v; fire(); }
    public boolean useSmoothLighting() { return d_smoothLighting; }

    public void setPolygonOffset(float factor, float units) { d_polygonOffset = new float[] {factor, units}; fire(); }
    public float[] getPolygonOffset() { return d_polygonOffset.clone(); }
}
