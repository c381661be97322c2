package merlin.data.egress.agents;

import thunderheadeng.units.UnitDouble;

/**
 * Used to track an occupant's personal area standard. A person's personal space
 * relevance to an egress drill changes depending on context (for example, office
 * vs. restaurant vs. nightclub) Clients who wish to provide ease-of-entry of a
 * standard must give that an area in order to generate agents.
 * <p>
 * Each IOccArea must have an associated name for display in the UI.
 * 
 * @see EgressAgent
 */
public interface IOccArea extends IOccCount
{
    /** @see java.io.Serializable */
    long serialVersionUID = 1L;

    /**
     * Get the area (and by extension, the number of occupants)
     */
    UnitDouble getArea();

    /**
     * Gets the name
     */
    String getName();
}
