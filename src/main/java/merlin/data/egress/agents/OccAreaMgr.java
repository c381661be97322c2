/*
 * Supplies the occupant-area choices used for egress agents. Each lookup rebuilds a fresh list
 * holding one PredefOccArea per token, then filters it, matches entries by name or area, or scans
 * it for extremes. Instances hold no state, so results depend only on the token set. An area that
 * has no predefined match becomes a custom OccArea.
 */
package merlin.data.egress.agents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class OccAreaMgr implements Serializable
{
  //////////
  // INTERFACE

  static final long serialVersionUID = 1L;

  /**
   * A new list is built on every call, so callers can modify it without affecting later results.
   */
  public static Collection<IOccArea> getPredefAreas()
  {
    List<IOccArea> specs = new ArrayList<>();
    for (PredefOccArea.Token t : PredefOccArea.Token.values())
    {
      specs.add(new PredefOccArea(t));
    }
    return specs;
  }

  public static Collection<IOccArea> getNonEmptySpecs()
  {
    return theUtil.filter(getPredefAreas(), new Predicate<IOccArea>()
    {
      @Override
      public boolean test(IOccArea o) {
        return !o.getArea().isInfinite();  // Getting rid of the empty one
      }
    });
  }

  public IOccArea get(String name)
  {
    for (IOccArea spec : getPredefAreas())
    {
      // Returns the first entry whose name matches exactly, or null when none does, including when
      // the name is null.
      if (spec.getName().equals(name)) return spec;
    }
    return null;
  }

  public IOccArea get(UnitDouble occArea)
  {
    for (IOccArea spec : getPredefAreas())
    {
      // Matching relies on UnitDouble.equals. Any value without a match yields a new custom entry
      // named with the localized Custom label.
      if (spec.getArea().equals(occArea)) return spec;
    }
    return new OccArea(Intl.intl("Custom"), occArea);
  }

  public IOccArea getDefault()
  {
    // A fresh EMPTY instance is created on each call, so isDefault depends on PredefOccArea
    // equality rather than identity.
    return new PredefOccArea(PredefOccArea.Token.EMPTY);
  }

  public boolean isDefault(IOccArea spec)
  {
    return getDefault().equals(spec);
  }

  public boolean isCustom(IOccArea spec)
  {
    return spec instanceof OccArea;
  }

  public Collection<IOccArea> getTypes()
  {
    return Collections.unmodifiableCollection(getPredefAreas());
  }

  public UnitDouble getMinDensity()
  {
    // Starts at the largest representable value and skips the default entry. If the default is the
    // only entry, that starting value itself is returned.
    UnitDouble min = UnitDouble.maxValue(SIUS.unit(2));
    for (IOccArea occ : getPredefAreas())
    {
      if (isDefault(occ))
        continue;
      UnitDouble d = occ.getArea();
      if (d.compareTo(min) < 0)
      {
        min = d;
      }
    }
    return min;
  }

  public UnitDouble getMaxDensity()
  {
    // Starts at the most negative value and skips the default entry. If the default is the only
    // entry, that starting value itself is returned.
    UnitDouble max = UnitDouble.maxNegValue(SIUS.unit(2));
    for (IOccArea occ : getPredefAreas())
    {
      if (isDefault(occ))
        continue;
      UnitDouble d = occ.getArea();
      if (d.compareTo(max) > 0)
      {
        max = d;
      }
    }
    return max;
  }
}
