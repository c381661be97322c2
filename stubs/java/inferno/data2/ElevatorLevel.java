/* Stand-in for the vendor's inferno simulator library (not available): one level an elevator serves. */
package inferno.data2;

import java.io.Serializable;

public class ElevatorLevel implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int levelId;
    public final ANode pickupNode;
    public final double openTime;
    public final double closeTime;
    public final double tFirstAvailable;
    private final double d_pickupTime;
    private final double d_dischargeTime;

    public ElevatorLevel(int levelId, ANode pickupNode, double openTime, double closeTime, double pickupTime,
            double dischargeTime, double tFirstAvailable) {
        this.levelId = levelId;
        this.pickupNode = pickupNode;
        this.openTime = openTime;
        this.closeTime = closeTime;
        d_pickupTime = pickupTime;
        d_dischargeTime = dischargeTime;
        this.tFirstAvailable = tFirstAvailable;
    }

    public double getPickupTime() {
        return d_pickupTime;
    }

    public double getDischargeTime() {
        return d_dischargeTime;
    }
}
