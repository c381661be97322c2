/*
 * Lets a session ask which camera to render through and collect that viewport's animators into a
 * list the caller supplies.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.animate.IAnimator;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.nativebuffered.Camera;

public interface IAnimViewport {
    public Camera getCamera(ModelView view);
    public void getAnimators(List<IAnimator> animators, ModelView view, MVAnimSession session);
}
