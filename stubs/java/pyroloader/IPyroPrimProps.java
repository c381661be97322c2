/* Stand-in for the vendor's PyroSim loader library (not available): display properties of a primitive. */
package pyroloader;

import java.awt.Color;

public interface IPyroPrimProps {
    Color getColor();

    double getPointSize();

    double getEdgeWidth();

    int getEdgeStipple();

    /** @return the surface, or null. */
    IPyroSurface getMaterial();
}
