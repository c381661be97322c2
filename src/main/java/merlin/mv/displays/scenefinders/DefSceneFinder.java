/*
 * Default scene finder that offers exactly one scene, the one passed to the constructor. Its
 * filter accepts every object, whatever scene is asked about.
 */
package merlin.mv.displays.scenefinders;

import java.util.function.Predicate;

import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.Filters;

public class DefSceneFinder<T extends IDisplayableGeomSrc> implements ISceneFinder<T> {

    private final ModelScene d_scene;


    public DefSceneFinder(ModelScene scene)
    {
        d_scene = scene;
    }


    @Override
    public ModelScene[] getPossibleScenes()
    {
        // A new array is built on each call, so a caller that changes it does not affect the
        // stored scene.
        return new ModelScene[] { d_scene };
    }



    @Override
    public Predicate<T> getFilter(ModelScene s)
    {
        return Filters.acceptAll();
    }

}
