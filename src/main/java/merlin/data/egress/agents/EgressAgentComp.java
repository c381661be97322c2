package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * Composite layer that can store agents. These can be used to organize agents
 * hierarchically.
 */
public class EgressAgentComp extends GeomComposite<EgressAgent>
{
    /** @see GeomComposite */
    static final long serialVersionUID = 1L;

    private static final Predicate<ICompElement> s_filter = new TypeFilter(EgressAgent.class, EgressAgentComp.class);

    public EgressAgentComp(String name)
    {
        super(name);
    }
    
    public Composite newGroup(String name)
    {
        return new EgressAgentComp(name);
    }
    
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    /**
     * Disable caching of profile properties.
     */
    protected boolean getCachingAllowed(Object type)
    {
        if (OccProfile.PROP_TYPES.contains(type))
        {
            return false;
        }

        return super.getCachingAllowed(type);
    }
}
