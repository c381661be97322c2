package merlin.data.egress.agents;

import java.io.Serializable;

/**
 * Used in random occupant list generation
 */
public interface IOccNameGen extends Serializable
{
    /**
     * Gets the next name, either plural or singular
     */
    String nextName(boolean plural);
    
    /**
     * Resets the contiguous name scheme to its first value
     */
    void reset();
}
