package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * Represents a quantity (be it constant or distributed) of occupants.
 */
public interface IOccCount extends Serializable {}
