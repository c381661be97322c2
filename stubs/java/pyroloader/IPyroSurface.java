/* Stand-in for the vendor's PyroSim loader library (not available): a surface (material) of the model. */
package pyroloader;

import java.awt.Color;

public interface IPyroSurface {
    String getName();

    Color getColor();

    /** @return the diffuse texture, or null. */
    PyroTexture getDiffuseTexture();

    /** @return texture width and height in metres, or null. */
    double[] getDimensions();
}
