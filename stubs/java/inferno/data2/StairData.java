/* Stand-in for the vendor's inferno simulator library (not available): stair geometry of a stair node. */
package inferno.data2;

import java.io.Serializable;

public class StairData implements Serializable {
    private static final long serialVersionUID = 1L;

    public double rise;
    public double tread;

    public StairData(double rise, double tread) {
        this.rise = rise;
        this.tread = tread;
    }
}
