/* Stand-in for the vendor's inferno simulator library (not available): an elevator with its discharge node and levels. */
package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Elevator implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ANode d_dischargeNode;
    private final double d_openDelay;
    private final double d_closeDelay;
    private final double d_sizeFactor;
    private final double d_maxDensity;
    private final List<ElevatorLevel> d_levels = new ArrayList<>();
    private List<Integer> d_topPriorityFloors = new ArrayList<>();

    public Elevator(ANode dischargeNode, double openDelay, double closeDelay, double sizeFactor, double maxDensity) {
        d_dischargeNode = dischargeNode;
        d_openDelay = openDelay;
        d_closeDelay = closeDelay;
        d_sizeFactor = sizeFactor;
        d_maxDensity = maxDensity;
    }

    public void addLevel(ElevatorLevel level) {
        d_levels.add(level);
    }

    /** @return the levels (mutable). */
    public List<ElevatorLevel> getLevels() {
        return d_levels;
    }

    public void setTopPriorityFloors(List<Integer> floors) {
        d_topPriorityFloors = floors != null ? new ArrayList<>(floors) : new ArrayList<>();
    }

    public List<Integer> getTopPriorityFloors() {
        return d_topPriorityFloors;
    }

    public ANode getDischargeNode() {
        return d_dischargeNode;
    }

    public double getOpenTime() {
        return d_openDelay;
    }

    public double getCloseDelay() {
        return d_closeDelay;
    }

    public double getSizeFactor() {
        return d_sizeFactor;
    }

    public double getMaxDensity() {
        return d_maxDensity;
    }
}
