/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): a displayable scene-graph object. */
package thunderheadeng.scene3d.nativebuffered;

public interface ISceneObject extends IDisplayable {
}
