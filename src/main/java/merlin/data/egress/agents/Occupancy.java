/*
 * Gathers the occupants of a set of rooms and derives aggregate figures from them. The constructor
 * copies every room's occupants into one list when it runs. Total area and density are computed on
 * first request and then cached, so later changes to the rooms are not reflected.
 */
package merlin.data.egress.agents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class Occupancy
{
  //////////
  // CONSTANTS

  public static final int OCCSPAC_UNIFORM = 0;
  public static final int OCCSPAC_RANDOM = 1;

  //////////
  // FIELDS

  private final Collection<? extends IEgressOccupiable> d_rooms;
  private Collection<EgressAgent> d_occupants;
  private UnitDouble d_totalArea;
  private IOccArea d_occDensity = null;
  private Integer d_spacing = null;

  //////////
  // CONSTRUCTORS

  public Occupancy(IEgressOccupiable... rooms)
  {
    this(Arrays.asList(rooms));
  }

  public Occupancy(Collection<? extends IEgressOccupiable> rooms)
  {
    // The room collection is kept by reference; only the occupant lists are copied.
    d_rooms = rooms;

    // A first pass counts the occupants so the combined list is allocated once at its final size.
    int num = 0;
    for (IEgressOccupiable room : rooms)
      num += room.getOccupants().size();

    d_occupants = new ArrayList<>(num);
    for (IEgressOccupiable room : d_rooms)
    {
      d_occupants.addAll(room.getOccupants());
    }
  }

  //////////
  // GETTERS

  public int getNumOccupants()
  {
    return d_occupants.size();
  }

  public UnitDouble getRoomArea()
  {
    // Computed once. With no rooms the total stays at zero square meters.
    if (d_totalArea == null)
    {
      d_totalArea = new UnitDouble(0, SI.METER.pow(2));
      for (IEgressOccupiable room : d_rooms)
        d_totalArea = d_totalArea.add(room.getArea());
    }
    return d_totalArea;
  }

  public IOccArea getOccDensity()
  {
    return getOccDensity(null);
  }

  public IOccArea getOccDensity(OccAreaMgr spacLib)
  {
    // The first call fixes the result, so a later call with a different library still returns the
    // value cached by the first call.
    if (d_occDensity == null)
    {
      // This is the room area read in SIUS.unit(4) divided by the occupant count, so 100 over 20
      // occupants gives 5. With no occupants it becomes infinite instead of dividing by zero.
      double sq = d_occupants.isEmpty() ? Double.POSITIVE_INFINITY
              : getRoomArea().getValue(SIUS.unit(4)) / d_occupants.size();
      UnitDouble val = new UnitDouble(sq,
              SIUS.unit(2));
      // Without a library the value is wrapped as a plain OccArea. With a library, a matching
      // predefined entry is preferred.
      d_occDensity = spacLib == null ? new OccArea(val) : spacLib.get(val);
    }
    return d_occDensity;
  }

  public int getSpacing()
  {
    if (d_spacing == null)
    {
      // This always resolves to 1, the value of OCCSPAC_RANDOM.
      d_spacing = 1;
    }
    return d_spacing;
  }

}
