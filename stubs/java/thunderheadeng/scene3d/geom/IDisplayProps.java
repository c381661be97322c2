/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): the options a geometry source builds its display geometry for. */
package thunderheadeng.scene3d.geom;

public interface IDisplayProps {
}
