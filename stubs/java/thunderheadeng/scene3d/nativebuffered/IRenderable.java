/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): anything a render layer can draw (marker). */
package thunderheadeng.scene3d.nativebuffered;

public interface IRenderable {
}
