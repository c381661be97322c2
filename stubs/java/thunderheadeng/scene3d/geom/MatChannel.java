/* Stand-in for the vendor's thunderheadeng.scene3d library (not available): the channels of a material. */
package thunderheadeng.scene3d.geom;

public enum MatChannel {
    DIFFUSE, SPECULAR, NORMAL
}
