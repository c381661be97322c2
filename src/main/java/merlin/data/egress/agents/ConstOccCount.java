package merlin.data.egress.agents;

/**
 * Used to describe a constant number of occupants
 */
public class ConstOccCount implements IOccCount
{
    /** @see java.io.Serializable */
    static final long serialVersionUID = 1L;

    /**
     * The count
     */
    public int count;
    
    /**
     * Construct a new agent count
     *
     * @param count The count
     */
    public ConstOccCount(int count)
    {
        this.count = count;
    }
    
    public int hashCode()
    {
        return 0x8342 + count;
    }
    
    public boolean equals(Object rhs)
    {
        if (rhs == this)
        {
            return true;
        }
        else if (!(rhs instanceof ConstOccCount))
        {
            return false;
        }
        
        ConstOccCount aRHS = (ConstOccCount)rhs;
        
        return aRHS.count == count;
    }
}
