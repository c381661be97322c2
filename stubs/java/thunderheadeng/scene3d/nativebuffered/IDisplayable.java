/* Stand-in for the vendor's thunderheadeng.scene3d native renderer (not available): an object a ModelScene displays (marker). */
package thunderheadeng.scene3d.nativebuffered;

public interface IDisplayable {
}
