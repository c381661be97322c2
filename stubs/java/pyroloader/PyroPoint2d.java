/* Stand-in for the vendor's PyroSim loader library (not available): a 2D (texture) point. */
package pyroloader;

public class PyroPoint2d {
    public double x, y;

    public PyroPoint2d(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
