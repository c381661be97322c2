/* Stand-in for the vendor's inferno simulator library (not available): a texture used to display blockages. */
package inferno.data2;

import java.io.Serializable;

public class Material implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String imageName;
    public final double worldWidth;
    public final double worldHeight;

    public Material(String imageName, double worldWidth, double worldHeight) {
        this.imageName = imageName;
        this.worldWidth = worldWidth;
        this.worldHeight = worldHeight;
    }
}
