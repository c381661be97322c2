/*
 * Mirrors a source render-options object: the constructor registers as its observer and copies
 * once, and each later notification re-copies every listed setting.
 */
package merlin.mv;

import java.util.Observable;
import java.util.Observer;

import thunderheadeng.scene3d.nativebuffered.SceneRenderOptions;

/**
 * Clone of the properties stored in SceneRenderOptions initialized at construction.
 * If the properties from the source change these settings will be properly mimicked.
 */
public class SceneRenderOptionsClone extends SceneRenderOptions implements Observer {
    /**
     * Source object that is read again on every copy; this clone never writes to it.
     */
    private final SceneRenderOptions d_props;

    public SceneRenderOptionsClone( SceneRenderOptions props ){
        d_props = props;
        // Registering before the first copy means a change made after this point still reaches the
        // clone.
        d_props.addObserver( this );
        copyProps();
    }

    public void update(Observable o, Object arg) { copyProps(); }

    private void copyProps(){
        pauseUpdates();
        setDepthTestEnabled(d_props.isDepthTestEnabled());
        setDrawOutlines( d_props.drawOutlines() );
        setDrawWireframe( d_props.drawWireframe() );
        setLightingEnabled( d_props.isLightingEnabled() );
        setShowTextures(d_props.showTextures());
        setShowMaterials(d_props.showMaterials());
        setSmoothLightingEnabled(d_props.useSmoothLighting());
        setDrawSelectedFaceOutlines(d_props.drawSelectedFaceOutlines());
        setAutoClip( d_props.getAutoClip() );
        // Elements 0 and 1 of the source's polygon-offset array become the two arguments.
        setPolygonOffset( d_props.getPolygonOffset()[0], d_props.getPolygonOffset()[1] );
        resumeUpdates();
    }

}
