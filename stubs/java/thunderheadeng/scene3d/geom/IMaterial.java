/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): a material that display props refer to. */
package thunderheadeng.scene3d.geom;

public interface IMaterial {
    IMatAttrs getAttributes();
}
