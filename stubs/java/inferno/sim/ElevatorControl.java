/* Stand-in for the vendor's inferno simulator library (not available): the elevators of a model and their groups. */
package inferno.sim;

import inferno.data2.Elevator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ElevatorControl implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Elevator> d_elevators = new ArrayList<>();
    private final List<Set<Elevator>> d_linked = new ArrayList<>();

    public void addElevator(Elevator e) {
        d_elevators.add(e);
    }

    public List<Elevator> getElevators() {
        return d_elevators;
    }

    /** Groups elevators that answer calls together. */
    public void linkElevators(List<Elevator> elevators) {
        d_linked.add(new LinkedHashSet<>(elevators));
    }

    public Collection<Set<Elevator>> getLinkedElevators() {
        return d_linked;
    }
}
