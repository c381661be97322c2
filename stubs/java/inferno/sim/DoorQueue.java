/* Stand-in for the vendor's inferno simulator library (not available): door data of a door node. */
package inferno.sim;

import inferno.data2.ANode;

import java.io.Serializable;

public class DoorQueue implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ANode d_door;
    private final ANode d_r1;
    private final ANode d_r2;
    private final IDoorFlowrate d_flowrate;
    private final double d_effWidth;

    public DoorQueue(ANode door, ANode r1, ANode r2, IDoorFlowrate flowrate, double effWidth) {
        d_door = door;
        d_r1 = r1;
        d_r2 = r2;
        d_flowrate = flowrate;
        d_effWidth = effWidth;
    }

    public ANode getDoor() {
        return d_door;
    }

    public double getEffWidth() {
        return d_effWidth;
    }

    /** @return the first connected room, or null. */
    public ANode getR1() {
        return d_r1;
    }

    /** @return the second connected room, or null (exit doors). */
    public ANode getR2() {
        return d_r2;
    }

    /** @return the flow rate limit, or null for none. */
    public IDoorFlowrate getFlowrate() {
        return d_flowrate;
    }
}
