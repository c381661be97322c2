/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): receives the objects a box pick finds. */
package thunderheadeng.scene3d.picking;

public interface IBoxCollector {
    void add(Object obj);
}
