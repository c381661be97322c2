/*
 * For each kind of object, lists the scenes that object may be shown in and, for each scene, a
 * predicate that picks which objects belong there.
 */
package merlin.mv.displays.scenefinders;

import java.util.function.Predicate;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

public interface ISceneFinder <MerlinT> {

    ModelScene[] getPossibleScenes();

    Predicate<MerlinT> getFilter(ModelScene s);
    
    
}
