/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): a transfer buffer for intermediate graphics (nothing to release without the native renderer). */
package thunderheadeng.scene3d;

public class IntermediateGraphicsXfer<T> {
    public IntermediateGraphicsXfer() {
    }

    public void release() {
    }
}
