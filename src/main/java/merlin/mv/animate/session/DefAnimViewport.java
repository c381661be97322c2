/*
 * The fallback viewport renders through the main view's camera and adds no animators. The list
 * passed to getAnimators is left as it was.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.animate.IAnimator;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.Camera;

public class DefAnimViewport implements IAnimViewport {
    @Override
    public Camera getCamera(ModelView view) {
        return view.getMainView().getCamera();
    }

    @Override
    public void getAnimators(List<IAnimator> animators, ModelView view, MVAnimSession session) {
        // no animators for the default viewport
    }
}
