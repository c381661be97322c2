package merlin.data.egress.agents;

import merlin.Intl;

import thunderheadeng.units.UnitDouble;

/**
 * A simple implementation of IOccArea
 *
 */
public class OccArea implements IOccArea
{
    /** @see java.io.Serializable */
    public static final long serialVersionUID = 1L;

    private final String d_name;
    private final UnitDouble d_area;

    /**
     * Construct a custom area
     *
     * @param area The area
     */
    public OccArea(UnitDouble area)
    {
        this(Intl.intl("Custom"), area);
    }

    /**
     * Construct a new occupant area
     *
     * @param name The name
     * @param area The area
     */
    public OccArea(String name, UnitDouble area)
    {
        // The name must not be null, since equals and hashCode dereference it.
        d_name = name;
        d_area = area;
    }

    @Override
    public String getName()
    {
        return d_name;
    }

    @Override
    public UnitDouble getArea()
    {
        return d_area;
    }

    /** @see Object */
    @Override
    public String toString()
    {
        // An infinite area prints just the name, with no per-occupant figure.
        if (Double.isInfinite(d_area.getValueNoUnit()))
        {
            return d_name;
        }
        else
        {
            return d_name + " -- " + d_area + "/occupant";
        }
    }

    /** @see Object */
    @Override
    public boolean equals(Object rhs)
    {
        if (!(rhs instanceof OccArea))
        {
            return false;
        }

        OccArea oRHS = (OccArea)rhs;

        return oRHS == this || ((oRHS.d_name.equals(d_name)) && (oRHS.d_area.equals(d_area)));
    }

    /** @see Object */
    @Override
    public int hashCode()
    {
        // Hashes the name only, which stays consistent with equals because equal areas always
        // share a name; areas differing only in size collide.
        return d_name.hashCode();
    }
}
