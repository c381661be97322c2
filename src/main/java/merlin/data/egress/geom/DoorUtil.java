/*
 * Chooses how a door limits egress flow from the simulation parameters. Queues plus density flow
 * give FROM_DENSITY, queues alone give a Limited rate, and no queues give UNLIMITED.
 */
package merlin.data.egress.geom;

import merlin.data.SimParams;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

public class DoorUtil
{
  public static IEgressFlowrate getFlowrate(SimParams params,
      UnitDouble width)
  {
    if (!params.useDoorQueues || !params.doorFlowDensityFlag)
    {
      if (params.useDoorQueues)
      {
        UnitDouble flow;
        if (params.reactiveSteering)
          flow = params.specificFlowSteering;
        else
          flow = SIUS.newud(1.32, 12);

        return new IEgressFlowrate.Limited(getFlowrate(flow, params.doorBoundaryLayer, width));
      }
      else
      {
        return IEgressFlowrate.UNLIMITED;
      }
    }
    else
      return IEgressFlowrate.FROM_DENSITY;
  }

  public static UnitDouble getFlowrate(UnitDouble specFlow, UnitDouble boundaryLayer, UnitDouble width)
  {
    // Effective width is width minus a boundary layer on each side, floored at zero; for example,
    // width 1.0 and layer 0.15 give 0.7 times specFlow, while width 0.2 gives zero.
    return specFlow.multiply(UnitDouble.max(width.sub(boundaryLayer.scale(2.0)),
        SIUS.newud(0.0, 0)));
  }
}
