/*
 * Marker interface for egress components that belong to an elevator; it adds no methods.
 */
package merlin.data.egress.elevators;

import merlin.data.egress.geom.IEgressComp;

public interface IElevatorComp extends IEgressComp {
}
