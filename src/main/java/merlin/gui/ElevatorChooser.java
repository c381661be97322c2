/*
 * Specializes SetChooser for Elevator objects drawn from data.elevators, with typed wrappers
 * around its selected set.
 */
package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;

public class ElevatorChooser extends SetChooser<Elevator> {
  public ElevatorChooser(MerlinData data) {
    super(data, Intl.intl("Elevators"), "any", data.elevators, Elevator.class, null);
  }

  public void setElevators(Set<Elevator> elevators) { setObjs(elevators); }
  public Set<Elevator> getElevators() { return getObjs(); }
}
