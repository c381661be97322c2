/*
 * Renders an animation through the camera that the model view returns for 3. It adds one animator
 * that plays the given camera tour on that view.
 */
package merlin.mv.animate.session;

import java.util.List;

import merlin.animate.IAnimator;
import merlin.data.camera.CameraTour;
import merlin.mv.ModelView;
import merlin.mv.animate.animators.nbPFCameraScriptAnim;

import thunderheadeng.scene3d.nativebuffered.Camera;

public class CameraTourViewport implements IAnimViewport {
    private final CameraTour d_tour;

    public CameraTourViewport(CameraTour cameraTour) {
        d_tour = cameraTour;
    }

    @Override
    public Camera getCamera(ModelView view) {
        return view.getCamera(3);
    }

    @Override
    public void getAnimators(List<IAnimator> animators, ModelView view, MVAnimSession session) {
        // A new animator is made on each call, so calling twice adds two animators for the same
        // tour.
        animators.add(new nbPFCameraScriptAnim(view, d_tour));
    }
}
